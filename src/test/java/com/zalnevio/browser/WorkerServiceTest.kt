/*
 * Covers the worker mode started from MainActivity and the CdpRelay bridge. The first test enables
 * the worker through prefs, lets MainActivity request WorkerService, runs that service by hand,
 * and watches HubSubstituto for pushes and command results. The second test drives the menu toggle
 * and the hub configuration dialog. The third checks CdpRelay's address filter and key stripping
 * as plain calls, and then against a live socket. parar stops both the hub and the relay, so a
 * bound port does not carry over into the next test.
 */
package com.zalnevio.browser

import android.app.AlertDialog
import android.content.Intent
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import hub.HubSubstituto
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WorkerServiceTest {
    private var hub: HubSubstituto? = null
    /**
     * Binding port 0 lets the system choose a free port, which is closed at once so CdpRelay can
     * bind it later.
     */
    private val porta = ServerSocket(0).use { it.localPort }

    @After fun parar() { hub?.parar(); CdpRelay.stop() }

    /**
     * Robolectric records started services instead of running them. Each call takes the next
     * recorded intent, or null when there is none.
     */
    private fun iniciado(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService

    @Test fun workerEmpurraAPaginaEExecutaOsComandosDoHub() {
        val h = Apoio.hub().also { hub = it }
        // Prefs are written before the activity is built, because MainActivity requests the
        // service during setup.
        Apoio.prefs().edit().putBoolean("worker_on", true).putString("wid", "w1").putInt("push_iv", 100).putInt("cdp_port", porta).commit()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val wv = act.findViewById<WebView>(R.id.web_view)
        val pedido = iniciado()!!
        assertEquals(WorkerService::class.java.name, pedido.component!!.className)
        // The service is created and started by hand with flags 0 and startId 1.
        val servico = Robolectric.buildService(WorkerService::class.java, pedido).create().startCommand(0, 1)
        assertTrue(CdpRelay.listening() && CdpRelay.port() == porta)
        wv.loadUrl("https://example.org/")
        shadowOf(wv).webViewClient.onPageFinished(wv, wv.url)
        shadowOf(wv).webChromeClient.onReceivedTitle(wv, "Exemplo")
        fun push() = synchronized(h) { h.workers["w1"]?.getJSONObject("push") }
        Apoio.esperar { push()?.optString("url") == "https://example.org/" }
        assertEquals("Exemplo", push()!!.optString("titulo"))
        // Each push carries a cdp object holding the relay's key and the chosen port.
        assertEquals(CdpRelay.chave, push()!!.getJSONObject("cdp").optString("chave"))
        assertEquals(porta, push()!!.getJSONObject("cdp").optInt("porta"))
        // Comandos enfileirados pelo outro lado rodam na aba; o eval devolve o resultado ao hub.
        fun cmd(json: String) = Apoio.fora(h, "/cmd", json)
        cmd("""{"wid":"w1","op":"navigate","url":"example.net"}""")
        Apoio.esperar { wv.url == "https://example.net" }
        cmd("""{"wid":"w1","op":"eval","js":"document.title"}""")
        Apoio.esperar { shadowOf(wv).lastEvaluatedJavascript == "document.title" }
        // The test answers the eval callback itself with a JSON-quoted string, and the hub must
        // store it unchanged in resultados.
        shadowOf(wv).lastEvaluatedJavascriptCallback.onReceiveValue("\"Exemplo\"")
        Apoio.esperar { synchronized(h) { h.workers["w1"]!!.getJSONArray("resultados").length() == 1 } }
        assertEquals("\"Exemplo\"", h.workers["w1"]!!.getJSONArray("resultados").getJSONObject(0).optString("resultado"))
        // Desligado: a ponte fecha e os pushes param.
        servico.destroy()
        assertFalse(CdpRelay.listening())
        // After destroy, a snapshot of the push is taken after 300 ms and compared 400 ms later.
        // Equality shows that no push arrived in that window.
        Thread.sleep(300)
        val ultimo = push().toString()
        Thread.sleep(400)
        assertEquals(ultimo, push().toString())
    }

    @Test fun menuEConfiguracaoLigamEDesligamOWorker() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Sem hub: o menu grava a escolha e abre a configuração.
        val item = Apoio.menu(act, R.id.action_worker_toggle)
        assertTrue(item.isChecked && Apoio.prefs().getBoolean("worker_on", false))
        assertEquals("Configure o hub primeiro", ShadowToast.getTextOfLatestToast())
        assertNull(iniciado())
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val campos = shadowOf(d).view as LinearLayout
        (campos.getChildAt(0) as EditText).setText("http://127.0.0.1:7334")
        (campos.getChildAt(3) as EditText).setText("$porta")
        // Confirming saves the hub from field 0 and the CDP port from field 3. It then stops and
        // restarts WorkerService.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Apoio.esperar { Apoio.prefs().getString("hub", "") == "http://127.0.0.1:7334" }
        assertEquals(porta, Apoio.prefs().getInt("cdp_port", 0))
        assertEquals(WorkerService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService.component!!.className)
        assertEquals(WorkerService::class.java.name, iniciado()!!.component!!.className)
        // Desligar pelo menu para o serviço.
        Apoio.menu(act, R.id.action_worker_toggle)
        assertFalse(Apoio.prefs().getBoolean("worker_on", true))
        assertEquals(WorkerService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService.component!!.className)
        assertEquals("Worker desligado", ShadowToast.getTextOfLatestToast())
    }

    @Test fun pontePermiteSoATailnetEExigeAChave() {
        for (sim in listOf("100.64.0.0", "100.127.255.255", "100.100.1.2", "fd7a:115c:a1e0::1", "fd7a:115c:a1e0:ffff::"))
            assertTrue(sim, CdpRelay.permitido(InetAddress.getByName(sim)))
        for (nao in listOf("100.63.255.255", "100.128.0.0", "10.0.0.1", "127.0.0.1", "fd7a:115c:a1e1::", "fd7b:115c:a1e0::", "::1"))
            assertFalse(nao, CdpRelay.permitido(InetAddress.getByName(nao)))
        assertFalse(CdpRelay.permitido(null))
        // A 64-character key, the same length as the one used in the wrong-key case.
        val chave = "ab".repeat(32)
        // ISO-8859-1 maps each char to one byte and back, so the request text survives the byte
        // round trip.
        fun sem(req: String) = CdpRelay.semChave(req.toByteArray(Charsets.ISO_8859_1), chave)?.toString(Charsets.ISO_8859_1)
        // semChave strips a leading /key from the path and keeps the rest of the request. A wrong
        // key, a missing key, or a key with nothing after it gives null.
        assertEquals("GET /json/version HTTP/1.1\r\nHost: x\r\n\r\n", sem("GET /$chave/json/version HTTP/1.1\r\nHost: x\r\n\r\n"))
        assertNull(sem("GET /${"cd".repeat(32)}/json/version HTTP/1.1\r\n\r\n"))
        assertNull(sem("GET /json/version HTTP/1.1\r\n\r\n"))
        assertNull(sem("GET /$chave HTTP/1.1\r\n\r\n"))
        // Quem está fora da tailnet (aqui, o loopback) cai na hora, sem resposta.
        CdpRelay.start(porta)
        Socket("127.0.0.1", porta).use { s ->
            s.soTimeout = 3000
            s.getOutputStream().write("GET /${CdpRelay.chave}/json HTTP/1.1\r\n\r\n".toByteArray())
            assertEquals(-1, s.getInputStream().read())
        }
    }
}
