/*
 * Robolectric tests for the app's update flow. The partida helper writes a 5000-byte APK and a
 * latest.json into a temporary folder served by HubSubstituto. It points the "atualizacoes"
 * preference at that server and starts MainActivity, whose startup fetches the manifest and shows
 * a confirmation dialog. atualizar checks that dialog and accepts it. The tests then follow the
 * download through a PackageInstaller session to the receiver's broadcast, check the refusals for
 * a bad or empty sha256 and for versionCode 1, and call InstalacaoReceiver directly for its three
 * statuses.
 */
package com.zalnevio.comum

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.zalnevio.browser.Apoio
import com.zalnevio.browser.MainActivity
import hub.HubSubstituto
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AtualizadorTest {
    /**
     * The folder is also the hub's downloads directory, so its files are served under the base URL
     * built in partida.
     */
    @get:Rule val pasta = TemporaryFolder()
    private var hub: HubSubstituto? = null

    @After fun parar() { hub?.parar() }

    /** Serve um latest.json e o arquivo pelo substituto; a partida do app busca a atualização. */
    private fun partida(versionCode: Int, sha: (String) -> String): MainActivity {
        // Byte i is i.toByte(), so values wrap every 256 bytes; the length 5000 is checked again
        // after download.
        val apk = File(pasta.root, "zalnevio.apk").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        // Lowercase hex, two digits per byte, gives 64 characters; the sha lambda receives this
        // and returns what goes into the manifest.
        val certo = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        // Port 0 lets the OS pick a free port; porta reads the one actually bound.
        val h = HubSubstituto(0, pasta.root).iniciar().also { hub = it }
        val base = "http://127.0.0.1:${h.porta}/downloads/zalnevio"
        File(pasta.root, "latest.json").writeText("""{"notas":"correções","browser":{"versionCode":$versionCode,"versao":"1.1",
            "url":"$base/zalnevio.apk","sha256":"${sha(certo)}"}}""")
        // commit() writes synchronously, so the URL is stored before the activity starts and reads
        // it.
        Apoio.prefs().edit().putString("atualizacoes", base).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun atualizar() {
        // The dialog appears only after the manifest has been fetched in the background, so the
        // helper waits for it before reading it.
        Apoio.esperar { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The title comes from "versao" and the message from "notas" in the manifest written by
        // partida.
        assertEquals("Atualizar para 1.1?", shadowOf(d).title)
        assertEquals("correções", shadowOf(d).message)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test fun atualizacaoBaixaConfereEInstala() {
        // Uses versionCode 2 with the correct digest, so the whole path runs.
        val act = partida(2) { it }
        atualizar()
        val instalador = act.packageManager.packageInstaller
        Apoio.esperar { instalador.mySessions.isNotEmpty() }
        // The session id is the request code used to look up the receiver's PendingIntent.
        val sid = instalador.mySessions[0].sessionId
        // O sistema responde pela PendingIntent que a sessão recebeu no commit.
        fun recibo() = PendingIntent.getBroadcast(act, sid, Intent(act, InstalacaoReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        // FLAG_NO_CREATE makes the lookup return null until the app has created the matching
        // PendingIntent, so the probe never creates one itself.
        Apoio.esperar { recibo() != null }
        Thread.sleep(300) // o commit vem logo depois da PendingIntent
        // Sending with a fill-in Intent plays the system's reply; its EXTRA_STATUS reaches the
        // receiver because the PendingIntent is mutable.
        recibo()!!.send(act, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        Apoio.esperar { ShadowToast.showedToast("Zalnevio atualizado") }
        // The downloaded APK stays in cacheDir/updates with all 5000 bytes.
        assertTrue(File(act.cacheDir, "updates/zalnevio.apk").length() == 5000L)
    }

    @Test fun shaErradoOuVazioFalhaESemVersaoNovaNadaAparece() {
        // Sixty-four zeros has the right length but never matches the real digest.
        partida(2) { "0".repeat(64) }
        atualizar()
        Apoio.esperar { ShadowToast.getTextOfLatestToast() == "atualização falhou: sha256 não confere" }
        // The reset clears the old dialog so the next atualizar waits for a new one.
        hub?.parar(); ShadowAlertDialog.reset()
        partida(2) { "" }
        atualizar()
        Apoio.esperar { ShadowToast.getTextOfLatestToast() == "atualização falhou: latest.json sem sha256" }
        hub?.parar(); ShadowAlertDialog.reset()
        partida(1) { it }
        // With no dialog expected there is no condition to wait on, so a fixed sleep gives the
        // startup check time to run.
        Thread.sleep(1500)
        Apoio.esperar { true }
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun reciboDaInstalacaoTrataOsTresEstados() {
        val ctx = Apoio.ctx
        fun recibo(status: Int, extra: Intent.() -> Unit = {}) =
            InstalacaoReceiver().onReceive(ctx, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extra))
        recibo(PackageInstaller.STATUS_SUCCESS)
        assertEquals("Zalnevio atualizado", ShadowToast.getTextOfLatestToast())
        // A failure shows EXTRA_STATUS_MESSAGE after the prefix "instalação: ".
        recibo(PackageInstaller.STATUS_FAILURE_CONFLICT) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflito") }
        assertEquals("instalação: conflito", ShadowToast.getTextOfLatestToast())
        recibo(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")) }
        val confirma = shadowOf(ctx as android.app.Application).nextStartedActivity
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirma.action)
        // The confirmation is started from the application context, outside any activity, which
        // requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue(confirma.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
