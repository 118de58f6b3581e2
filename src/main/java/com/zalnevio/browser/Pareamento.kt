package com.zalnevio.browser

import android.app.AlertDialog
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Parear este aparelho ao hub do space-man. Um aparelho já conectado pede um
// código ao hub e mostra como QR; o aparelho novo lê o link e troca o código
// por um token, que fica gravado junto com o endereço do hub.
object Pareamento {
    private val main = Handler(Looper.getMainLooper())

    fun nome(): String = android.os.Build.MODEL.ifBlank { "android" }

    // Troca o código por token no hub e grava hub+token na própria instalação.
    fun conectar(ctx: Context, hub: String, codigo: String, tipo: String = "android", pronto: (String?, String) -> Unit) {
        // Network I/O runs off the main thread; every outcome is posted back to the main thread,
        // since callers show Toasts from `pronto`.
        Thread {
            try {
                // Trailing slashes are dropped so "$h/pair" never gets a double slash, and the
                // stored hub has the same form.
                val h = hub.trim().trimEnd('/')
                // Token nunca sai em claro pra nó público.
                if (!Hub.confiavel(h)) { main.post { pronto(null, "hub recusado: use https, ou http so na tailnet/rede local") }; return@Thread }
                val c = URL("$h/pair").openConnection() as HttpURLConnection
                c.requestMethod = "POST"
                c.connectTimeout = 6000; c.readTimeout = 8000
                c.doOutput = true
                c.setRequestProperty("content-type", "application/json")
                c.outputStream.use { it.write(JSONObject().put("c", codigo).put("nome", nome()).put("tipo", tipo).toString().toByteArray()) }
                // Reading responseCode is what sends the request and waits for the hub's reply.
                val ok = c.responseCode in 200..299
                // errorStream can be null; then the text is empty, parsing falls back to an empty
                // object, and the message shows the status code.
                val txt = (if (ok) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
                val j = try { JSONObject(txt) } catch (e: Exception) { JSONObject() }
                if (!ok || j.optString("token").isBlank()) {
                    main.post { pronto(null, j.optString("err").ifBlank { "hub recusou (${c.responseCode})" }) }; return@Thread
                }
                // This is written only after a non-blank token arrives, so a failed pairing keeps
                // the previous hub and token.
                ctx.getSharedPreferences("zalnevio", Context.MODE_PRIVATE).edit()
                    .putString("hub", h).putString("token", j.optString("token")).putString("device_id", j.optString("id")).apply()
                main.post { pronto(j.optString("id"), "conectado ao hub como " + j.optString("id")) }
            } catch (e: Exception) { main.post { pronto(null, "sem acesso ao hub: " + (e.message ?: e.javaClass.simpleName)) } }
        }.start()
    }

    // Extrai (hub, código) de um link http(s)://hub/pair?c=CODE ou do formato
    // zalnevio://…?hub=…&c=…. O hub precisa vir limpo (sem userinfo), em http ou https.
    fun doLink(link: String): Pair<String, String>? {
        val u = try { Uri.parse(link.trim()) } catch (e: Exception) { return null }
        // A link without a "c" parameter is rejected whatever its scheme.
        val c = u.getQueryParameter("c") ?: return null
        val hubRaw = when (u.scheme) {
            "zalnevio" -> u.getQueryParameter("hub") ?: return null
            else -> "${u.scheme}://${u.encodedAuthority}"
        }.trim()
        val x = try { java.net.URI(hubRaw) } catch (e: Exception) { return null }
        // Links carrying user:password are refused; host is also null when the authority does not
        // parse as a server.
        if (x.rawUserInfo != null || x.host.isNullOrBlank()) return null
        if (x.scheme != "http" && x.scheme != "https") return null
        // The hub is rebuilt from parts, so any path, query or fragment is dropped; port -1 means
        // none was given. java.net.URI already gives an IPv6 host in brackets.
        val h = "${x.scheme}://${if (':' in x.host && !x.host.startsWith("[")) "[${x.host}]" else x.host}${if (x.port > 0) ":${x.port}" else ""}"
        return h to c
    }

    // Mostra o hub como host:porta, avisando quando não é https.
    fun mostrar(hub: String): String = try { val u = java.net.URI(hub); u.host + (if (u.port > 0) ":${u.port}" else "") + (if (u.scheme == "http") "  (sem https)" else "") } catch (e: Exception) { hub }

    // ===== QR Code =====
    // Gera o QR de `texto` em px×px, preto no branco, com margem 1.
    fun qr(texto: String, px: Int): Bitmap {
        val bits = com.google.zxing.qrcode.QRCodeWriter().encode(
            texto, com.google.zxing.BarcodeFormat.QR_CODE, px, px, mapOf(com.google.zxing.EncodeHintType.MARGIN to 1))
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.RGB_565)
        // 720×720 is 518,400 setPixel calls, so mostrarQr builds the bitmap on its worker thread.
        for (x in 0 until px) for (y in 0 until px) bmp.setPixel(x, y, if (bits[x, y]) Color.BLACK else Color.WHITE)
        return bmp
    }

    // QR na própria tela: pede um código de pareamento ao hub e mostra como
    // imagem, com o código e o link legíveis embaixo.
    fun mostrarQr(act: Activity) {
        Thread {
            try {
                val j = JSONObject(Hub.postSync(act, "/pair-code", JSONObject()))
                val url = j.optString("url")
                if (url.isBlank()) throw IllegalStateException(j.optString("err", "sem codigo"))
                val bmp = qr(url, 720)
                main.post {
                    val dp = act.resources.displayMetrics.density
                    val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL
                        setPadding((20 * dp).toInt(), (12 * dp).toInt(), (20 * dp).toInt(), 0) }
                    col.addView(ImageView(act).apply { setImageBitmap(bmp); adjustViewBounds = true })
                    col.addView(TextView(act).apply {
                        text = "${j.optString("code")}\n$url\n\nleia com a câmera do aparelho novo (vale uma vez, 10 min)"
                        textSize = 13f; setTextIsSelectable(true); setPadding(0, (10 * dp).toInt(), 0, 0)
                    })
                    AlertDialog.Builder(act).setTitle("Parear dispositivo").setView(col)
                        .setPositiveButton("fechar", null).show()
                }
            } catch (e: Exception) { main.post { Toast.makeText(act, "não deu para gerar o QR: ${e.message ?: ""}", Toast.LENGTH_LONG).show() } }
        }.start()
    }

    // Colar o link do QR conecta e dispara o sync pro relógio.
    fun pedirLink(act: Activity, depois: () -> Unit) {
        val campo = EditText(act).apply { hint = "link do QR (http://.../pair?c=...)"; setSingleLine() }
        AlertDialog.Builder(act).setTitle("Conectar a um hub")
            .setMessage("Em um aparelho já conectado: menu da bolinha → Parear dispositivo. Leia o QR com a câmera ou cole o link aqui.")
            .setView(campo)
            .setPositiveButton("conectar") { _, _ ->
                val p = doLink(campo.text.toString())
                if (p == null) Toast.makeText(act, "link sem código", Toast.LENGTH_SHORT).show()
                else conectar(act, p.first, p.second) { ok, msg ->
                    Toast.makeText(act, msg, Toast.LENGTH_LONG).show()
                    // `ok` is non-null only after the token was saved, so sync runs only on
                    // success.
                    if (ok != null) { WearSync.enviar(act); depois() }
                }
            }
            .setNegativeButton("cancelar", null).show()
    }
}
