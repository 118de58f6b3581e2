/*
 * Checks for a newer build of this app, then downloads, verifies and installs it. checar reads
 * latest.json on a worker thread and posts a newer entry to its callback. perguntar asks the user
 * and calls baixarEInstalar, which streams the APK to cache, checks its SHA-256 and hands it to
 * instalar, whose session reports to InstalacaoReceiver.
 */
package com.zalnevio.comum

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build.VERSION.SDK_INT
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Auto-atualizador do Zalnevio:
 * - compara [LATEST] com `PackageInfo.versionCode` do próprio app;
 * - baixa o APK, confere sha256;
 * - instala via [PackageInstaller].
 */
object Atualizador {

    private const val URL_BASE = "https://updates.example/downloads/zalnevio"
    /**
     * checar builds its URL from base(), so a set "atualizacoes" preference replaces this default.
     */
    const val LATEST = "$URL_BASE/latest.json"
    /**
     * Worker threads post callbacks and toasts to the main thread through this Handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Base das atualizações: a preferência "atualizacoes" (um servidor de teste), senão [URL_BASE]. */
    fun base(ctx: Context): String =
        ctx.getSharedPreferences("zalnevio", Context.MODE_PRIVATE).getString("atualizacoes", null) ?: URL_BASE

    /**
     * From API 28 the long version code is used; below that the int code is widened, so 42 becomes
     * 42L.
     */
    fun versaoAtual(ctx: Context): Long {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        return if (SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    }

    /** Consulta o metadado da chave [chave]; chama [achou] no main thread SÓ
     *  se houver versão maior que a instalada. Silencioso em qualquer falha
     *  — atualização nunca pode quebrar o app. */
    fun checar(ctx: Context, chave: String, achou: (JSONObject) -> Unit) {
        // The network work runs off the main thread. Any exception, including malformed JSON, is
        // swallowed, and achou is then not called.
        Thread {
            try {
                val conn = URL(base(ctx) + "/latest.json").openConnection() as HttpURLConnection
                conn.connectTimeout = 8000; conn.readTimeout = 10000; conn.useCaches = false
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                val o = json.optJSONObject(chave) ?: return@Thread
                // Only a strictly greater code triggers: 43 against an installed 42 does, but 42
                // does not. The top-level notas string is copied into the entry for the dialog.
                if (o.optLong("versionCode") > versaoAtual(ctx)) {
                    o.put("notas", json.optString("notas"))
                    main.post { achou(o) }
                }
            } catch (_: Exception) {}
        }.start()
    }

    /**
     * Needs an Activity to host the dialog, so it must run on the main thread. Blank notes fall
     * back to the default message.
     */
    fun perguntar(act: Activity, a: JSONObject) {
        AlertDialog.Builder(act)
            .setTitle("Atualizar para ${a.optString("versao")}?")
            .setMessage(a.optString("notas").ifBlank { "Nova versão do Zalnevio disponível." })
            .setPositiveButton("atualizar") { _, _ -> baixarEInstalar(act, a) }
            .setNegativeButton("depois", null)
            .show()
    }

    fun baixarEInstalar(ctx: Context, a: JSONObject) {
        // The toast is shown on the calling thread, so this must be called from the main thread.
        Toast.makeText(ctx, "baixando ${a.optString("versao")}...", Toast.LENGTH_SHORT).show()
        Thread {
            try {
                val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
                val arq = File(dir, "zalnevio.apk")
                val conn = URL(a.optString("url")).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000; conn.readTimeout = 60000
                val md = MessageDigest.getInstance("SHA-256")
                conn.inputStream.use { ins ->
                    arq.outputStream().use { out ->
                        val buf = ByteArray(65536); var n: Int
                        // Reads until -1, feeding each chunk to both the digest and the file, so
                        // the hash covers exactly the bytes written.
                        while (ins.read(buf).also { n = it } >= 0) { md.update(buf, 0, n); out.write(buf, 0, n) }
                    }
                }
                // Each byte becomes two lowercase hex digits. The manifest value must match
                // exactly, and a mismatch aborts before instalar.
                val sha = md.digest().joinToString("") { "%02x".format(it) }
                if (sha != a.optString("sha256"))
                    throw IllegalStateException(if (a.optString("sha256").isBlank()) "latest.json sem sha256" else "sha256 não confere")
                instalar(ctx, arq)
            } catch (e: Exception) {
                main.post { Toast.makeText(ctx, "atualização falhou: ${e.message ?: ""}", Toast.LENGTH_LONG).show() }
            }
        }.start()
    }

    /**
     * The APK is fsynced into a full-install session before commit. The session id serves as the
     * request code, keeping each session's PendingIntent distinct. FLAG_MUTABLE on API 31+ lets
     * the system add the status extras.
     */
    private fun instalar(ctx: Context, apk: File) {
        val installer = ctx.packageManager.packageInstaller
        val sid = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(sid).use { session ->
            apk.inputStream().use { ins ->
                session.openWrite("zalnevio.apk", 0, apk.length()).use { out ->
                    ins.copyTo(out); session.fsync(out)
                }
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            val pi = PendingIntent.getBroadcast(ctx, sid,
                Intent(ctx, InstalacaoReceiver::class.java), flags)
            session.commit(pi.intentSender)
        }
    }
}
