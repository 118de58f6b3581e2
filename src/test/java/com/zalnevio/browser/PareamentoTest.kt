/*
 * Exercises pairing and hub-trust rules against the HubSubstituto that each test starts in subir
 * and stops in parar. Link parsing and Hub.confiavel are checked as pure calls over lists of
 * accepted and rejected strings. The QR test drives Pareamento.mostrarQr, reads the code back out
 * of the dialog, and feeds the link to Pareamento.conectar, so a code issued by the hub goes
 * through the same parser a scanning device uses. The other tests cover delivery of a posted aviso
 * to Hub.eventos and the JSON round trip of InkView strokes.
 */
package com.zalnevio.browser

import android.app.Activity
import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.TextView
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject
import hub.HubSubstituto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PareamentoTest {
    /**
     * Created fresh before every test, so each test talks to its own hub and its own port.
     */
    private lateinit var hub: HubSubstituto

    @Before fun subir() { hub = Apoio.hub() }

    @After fun parar() = hub.parar()

    /**
     * An accepted link reduces to a (hub base, code) pair: surrounding spaces are trimmed, the
     * path, extra segments and fragment are dropped, and the zalnevio scheme carries the hub
     * percent-encoded in its hub parameter, which here decodes to a bracketed IPv6 address with a
     * port.
     */
    @Test fun linkDePareamentoAceitoERecusado() {
        assertEquals("http://192.168.0.5:7334" to "abc", Pareamento.doLink(" http://192.168.0.5:7334/pair?c=abc "))
        assertEquals("https://hub.example" to "x", Pareamento.doLink("https://hub.example/pair/extra?c=x#f"))
        assertEquals("http://[fd7a:115c:a1e0::1]:7334" to "k",
            Pareamento.doLink("zalnevio://pair?hub=http%3A%2F%2F%5Bfd7a%3A115c%3Aa1e0%3A%3A1%5D%3A7334%2Fx&c=k"))
        // Every one of these returns null: no c parameter, credentials in the authority, a
        // non-http scheme, a zalnevio link with no hub, a file hub, or a hub with credentials. The
        // link is passed as the message, so a failure names its input.
        for (ruim in listOf("http://h.example/pair", "http://u:p@h.example/pair?c=1", "ftp://h.example/pair?c=1",
            "zalnevio://pair?c=1", "zalnevio://pair?hub=file:///etc&c=1", "zalnevio://pair?hub=http://a:b@h.example&c=1"))
            assertNull(ruim, Pareamento.doLink(ruim))
    }

    /**
     * Trusted means https, or http to loopback, private, link-local, the 100.64 to 100.127 range
     * (both ends are listed), the fd7a:115c:a1e0 prefix, ::1, or a ts.net host name.
     */
    @Test fun hubConfiavelSoComHttpsOuRedeInterna() {
        for (bom in listOf("https://hub.example", "http://127.0.0.1:7334", "http://192.168.1.2", "http://10.1.2.3",
            "http://169.254.1.1", "http://100.64.0.1", "http://100.127.255.255", "http://[fd7a:115c:a1e0::1]:7334",
            "http://[::1]", "http://pc.tail1234.ts.net"))
            assertTrue(bom, Hub.confiavel(bom))
        for (ruim in listOf("http://8.8.8.8", "http://100.63.255.255", "http://100.128.0.1", "http://[fd7a:115c:a1e1::1]",
            "http://[2001:db8::1]", "http://100.1.2.3@8.8.8.8/x", "https://u@hub.example", "ftp://10.0.0.1", "hub.example"))
            assertFalse(ruim, Hub.confiavel(ruim))
        assertTrue(Hub.enderecoInterno(InetAddress.getByName("100.100.1.1")))
        assertFalse(Hub.enderecoInterno(InetAddress.getByName("101.64.0.1")))
    }

    @Test fun codigoDoQrConectaUmaVezSo() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        Apoio.prefs().edit().putString("token", "").commit()
        Pareamento.mostrarQr(act)
        // The dialog appears asynchronously, so the test polls until it is showing before reading
        // its views.
        Apoio.esperar { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val col = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as LinearLayout
        // The second child of the dialog's column holds two lines, the bare code and then the full
        // link. Destructuring throws if there are fewer than two lines.
        val (codigo, link) = (col.getChildAt(1) as TextView).text.lines()
        assertEquals("http://127.0.0.1:${hub.porta}/pair?c=$codigo", link)
        val (h, c) = Pareamento.doLink(link)!!
        // O aparelho novo troca o código por token: hub, token e id ficam gravados.
        Apoio.prefs().edit().clear().commit()
        val respostas = mutableListOf<Pair<String?, String>>()
        // The callback receives (id, message). The id is non-null on success and null on refusal.
        Pareamento.conectar(act, h, c) { id, msg -> respostas += id to msg }
        Apoio.esperar { respostas.size == 1 }
        val id = respostas[0].first!!
        assertEquals(h, Apoio.prefs().getString("hub", ""))
        assertEquals(id, Apoio.prefs().getString("device_id", ""))
        // The hub's tokens map goes from token to device id, so the stored token must lead back to
        // the returned id.
        assertEquals(id, hub.tokens[Apoio.prefs().getString("token", "")])
        // O mesmo código outra vez é recusado e nada do que foi gravado muda.
        Pareamento.conectar(act, h, c) { i, msg -> respostas += i to msg }
        Apoio.esperar { respostas.size == 2 }
        assertEquals(null to "código inválido ou já usado", respostas[1])
        assertEquals(id, Apoio.prefs().getString("device_id", ""))
        // Hub público em http: recusado antes de qualquer rede.
        Pareamento.conectar(act, "http://8.8.8.8", c) { i, msg -> respostas += i to msg }
        Apoio.esperar { respostas.size == 3 }
        assertTrue(respostas[2].second.startsWith("hub recusado"))
    }

    @Test fun avisoDoHubChegaAoEventoAberto() {
        val eventos = mutableListOf<JSONObject>()
        var vivo = true
        // The callback may fire off the test thread, so the list is guarded. The lambda returning
        // vivo lets the subscription be stopped later by setting it to false.
        Hub.eventos(Apoio.ctx, { vivo }) { synchronized(eventos) { eventos += it } }
        // O outro lado posta o aviso até a assinatura estar de pé.
        Apoio.esperar {
            // The aviso is posted again on every poll, with a 200 ms pause, until the subscription
            // has started. Duplicates can arrive, so only the first event is checked.
            Apoio.fora(hub, "/aviso", """{"titulo":"Oi","texto":"do hub","pedido":"j1"}""")
            Thread.sleep(200)
            synchronized(eventos) { eventos.isNotEmpty() }
        }
        vivo = false
        assertEquals("aviso", eventos[0].optString("tipo"))
        assertEquals("j1", eventos[0].optString("pedido"))
    }

    /**
     * In the first round trip, a full stroke and a stroke with an empty colour come back
     * unchanged.
     */
    @Test fun tintaVaiEVoltaEmJson() {
        val ink = InkView(Apoio.ctx)
        val arr = JSONArray("""[{"cor":"#ff0000","larg":5,"p":[1,2,30,40]},{"cor":"","larg":3,"p":[7,8]}]""")
        ink.setInk(arr)
        assertEquals(arr.toString(), ink.toJson().toString())
        // A stroke with no points is dropped. A missing colour becomes "", a missing width becomes
        // 3, and 1.4 and 2.6 round to 1 and 3.
        ink.setInk(JSONArray("""[{"cor":"#000"},{"p":[1.4,2.6]}]"""))
        assertEquals("""[{"cor":"","larg":3,"p":[1,3]}]""", ink.toJson().toString())
    }
}
