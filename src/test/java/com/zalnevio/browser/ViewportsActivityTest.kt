/*
 * Drives ViewportsActivity end to end against a HubSubstituto. Tests post actions and ops to the
 * hub through fora, open the activity, and then check both the activity's own state (janelas, pan,
 * scale, foco) and what the hub stored, read back through noHub. Helpers build multi-pointer
 * MotionEvents and search view trees for buttons and text, so gestures and clicks go through real
 * dispatch. The hub answers on other threads, so most checks wait with Apoio.esperar and read hub
 * data inside synchronized(hub). Each test starts with device_id set to android-1 and
 * FileProvider's static cache emptied.
 */
package com.zalnevio.browser

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import hub.HubSubstituto
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ViewportsActivityTest {
    private lateinit var hub: HubSubstituto
    /**
     * Assigned only in abrir, so act cannot be read before abrir has run.
     */
    private lateinit var ctl: ActivityController<ViewportsActivity>
    private val act get() = ctl.get()

    @Before fun subir() {
        hub = Apoio.hub()
        Apoio.prefs().edit().putString("device_id", "android-1").commit()
        // O FileProvider guarda a pasta do app de um teste anterior (cada teste tem a sua).
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After fun parar() = hub.parar()

    /**
     * Posts a JSON body to a hub path the way another device would. The pairing test reads the
     * reply as a JSONObject.
     */
    private fun fora(caminho: String, corpo: String) = Apoio.fora(hub, caminho, corpo)

    /**
     * Looks up a window by id in the janelas array of the hub's first page, returning null when it
     * is absent. The read is locked on hub, the same lock used for every hub read in this class.
     */
    private fun noHub(id: String): JSONObject? = synchronized(hub) {
        val js = hub.paginas.getJSONObject(0).getJSONArray("janelas")
        (0 until js.length()).map { js.getJSONObject(it) }.firstOrNull { it.optString("id") == id }
    }

    /**
     * Waits until the activity holds the expected window count and the hub has at least one
     * listener. Posts made after that cannot slip in before the event subscription exists.
     */
    private fun abrir(intent: Intent? = null, janelas: Int = 0): ViewportsActivity {
        ctl = Robolectric.buildActivity(ViewportsActivity::class.java, intent).setup().visible()
        Apoio.esperar { act.janelas.size == janelas && synchronized(hub) { hub.ouvintes.isNotEmpty() } }
        return act
    }

    /**
     * Depth-first search that returns the first Button whose text equals rotulo exactly, or null.
     */
    private fun botao(v: View, rotulo: String): Button? = when (v) {
        is Button -> v.takeIf { it.text == rotulo }
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { botao(v.getChildAt(it), rotulo) }
        else -> null
    }

    /**
     * xy holds one x,y pair per pointer, so n is half its length. Pointer ids run 0 to n-1,
     * matching the indexes packed into action codes.
     */
    private fun toque(acao: Int, vararg xy: Float): MotionEvent {
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[it * 2]; y = xy[it * 2 + 1]; pressure = 1f; size = 1f } }
        val t = SystemClock.uptimeMillis()
        // Down time and event time are both now. Meta state, button state, device, edge flags,
        // source and flags are 0, and both precisions are 1.
        return MotionEvent.obtain(t, t, acao, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    /**
     * The two actions posted before opening should become two windows once the activity loads page
     * p1.
     */
    @Test fun abreAsJanelasDaPaginaComPincaArrastoECentral() {
        fora("/acao", """{"page":"p1","acao":"navegador","url":"https://example.org/"}""")
        fora("/acao", """{"page":"p1","acao":"nota"}""")
        abrir(janelas = 2)
        assertEquals("p1", act.selPage)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(act).lastRequestedPermission.requestedPermissions[0])
        assertEquals("https://example.org/", act.janelas.values.first().wv!!.url)
        val raiz = act.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as FrameLayout
        // Um dedo na tela vazia arrasta.
        raiz.dispatchTouchEvent(toque(MotionEvent.ACTION_DOWN, 10f, 10f))
        raiz.dispatchTouchEvent(toque(MotionEvent.ACTION_MOVE, 60f, 30f))
        raiz.dispatchTouchEvent(toque(MotionEvent.ACTION_UP, 60f, 30f))
        // Dragging from (10,10) to (60,30) moves the pan by exactly the delta, 50 and 20.
        assertEquals(50f, act.panX); assertEquals(20f, act.panY)
        // Dois dedos que se afastam ampliam.
        raiz.dispatchTouchEvent(toque(MotionEvent.ACTION_DOWN, 300f, 400f))
        // The index of the second pointer, 1, is shifted into the pointer-index bits of the
        // action.
        raiz.dispatchTouchEvent(toque(MotionEvent.ACTION_POINTER_DOWN or (1 shl 8), 300f, 400f, 400f, 400f))
        // The fingers start 100 px apart and move to 150, 250 and then 400 px apart. The resulting
        // scale must exceed 1.5 and be copied to the parent of each card.
        for (d in listOf(150f, 250f, 400f)) raiz.dispatchTouchEvent(toque(MotionEvent.ACTION_MOVE, 300f, 400f, 300f + d, 400f))
        assertTrue(act.scale > 1.5f)
        assertEquals(act.scale, (act.janelas.values.first().card!!.parent as View).scaleX)
        // A bolinha abre a Central, com um cartão por janela e a lista de ações do hub.
        (raiz.getChildAt(1) as View).performClick()
        Apoio.esperar { raiz.childCount == 3 && achar(raiz, "Aparelhos do hub") }
        assertTrue(achar(raiz, "Nota") && achar(raiz, "JANELAS ABERTAS"))
    }

    /**
     * Also matches the uppercase form, so headings drawn in capitals are found from their ordinary
     * spelling.
     */
    private fun achar(v: View, texto: String): Boolean = when (v) {
        is TextView -> v.text.toString() == texto || v.text.toString() == texto.uppercase()
        is ViewGroup -> (0 until v.childCount).any { achar(v.getChildAt(it), texto) }
        else -> false
    }

    @Test fun eventosRecarregamEAvisosViramNotificacao() {
        abrir()
        fora("/acao", """{"page":"p1","acao":"nota"}""")
        Apoio.esperar { act.janelas.size == 1 }
        // reconectar replaces the event subscription, so the aviso below has to reach the new one.
        act.reconectar()
        val nm = shadowOf(act.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // A assinatura nova leva um instante para abrir: o aviso é repetido até chegar.
        Apoio.esperar { fora("/aviso", """{"titulo":"Pedido","texto":"chegou","pedido":"j1"}"""); nm.allNotifications.size == 1 }
        assertEquals("Pedido", nm.allNotifications[0].extras.getString("android.title"))
        // A fechar op for j1 sent through the hub removes the window locally.
        fora("/op", """{"page":"p1","wid":"j1","op":"fechar"}""")
        Apoio.esperar { act.janelas.isEmpty() }
    }

    @Test fun notaEnviaTextoETintaMasNaoDevolveOQueVemDoHub() {
        fora("/acao", """{"page":"p1","acao":"nota"}""")
        abrir(janelas = 1)
        val j = act.janelas.getValue("j1")
        // A new note window defaults to #ffe66d. Typed text reaches the hub with that colour
        // attached.
        assertEquals("#ffe66d", j.cor)
        j.nota!!.setText("lista de compras")
        Apoio.esperar { noHub("j1")!!.optString("texto") == "lista de compras" }
        assertEquals("#ffe66d", noHub("j1")!!.optString("cor"))
        // Texto remoto aplicado não volta ao hub.
        val remoto = synchronized(hub) { JSONObject().put("pages", JSONArray(hub.paginas.toString())) }
        remoto.getJSONArray("pages").getJSONObject(0).getJSONArray("janelas").getJSONObject(0).put("texto", "do outro lado")
        act.aplicar(remoto)
        assertEquals("do outro lado", j.nota!!.text.toString())
        // The main looper is advanced 600 ms and the thread sleeps 300 ms, so any delayed send
        // would already have gone out. The hub still holding the local text shows the remote text
        // was not sent back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); Thread.sleep(300)
        assertEquals("lista de compras", noHub("j1")!!.optString("texto"))
        // Lápis: o dedo desenha; o traço vai ao hub; limpar manda a tinta vazia.
        botao(j.card!!, "✎")!!.performClick()
        assertTrue(j.ink!!.lapis)
        j.ink!!.dispatchTouchEvent(toque(MotionEvent.ACTION_DOWN, 10f, 10f))
        j.ink!!.dispatchTouchEvent(toque(MotionEvent.ACTION_MOVE, 60f, 40f))
        j.ink!!.dispatchTouchEvent(toque(MotionEvent.ACTION_UP, 60f, 40f))
        Apoio.esperar { noHub("j1")!!.getJSONArray("ink").length() == 1 }
        botao(j.card!!, "⌫")!!.performClick()
        Apoio.esperar { noHub("j1")!!.getJSONArray("ink").length() == 0 }
    }

    @Test fun janelaWebTituloEnderecoBombaEVoltarAvancar() {
        fora("/acao", """{"page":"p1","acao":"navegador","url":"https://a.example/"}""")
        abrir(janelas = 1)
        val j = act.janelas.getValue("j1")
        val wv = j.wv!!
        val cliente = shadowOf(wv).webViewClient
        shadowOf(wv).webChromeClient.onReceivedTitle(wv, "Página A")
        assertEquals("Página A", j.tituloTv!!.text.toString())
        cliente.onPageFinished(wv, "https://a.example/")
        // Once the page finishes, carregando is false and the shot view is hidden.
        assertTrue(!j.carregando && j.shot!!.visibility == View.GONE)
        // A bomba manda título, endereço e print de cada janela web.
        Apoio.esperar { noHub("j1")!!.optString("print").isNotEmpty() }
        assertEquals("Página A", noHub("j1")!!.optString("titulo"))
        assertTrue(j.print != null)
        j.url!!.setText("https://b.example/")
        // GO in the address field loads the typed URL. After the page finishes, the field and the
        // hub both show it. The ‹ and › buttons then step back and forth between the two pages,
        // visible through the hub's url.
        j.url!!.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://b.example/", wv.url)
        cliente.onPageFinished(wv, "https://b.example/")
        assertEquals("https://b.example/", j.url!!.text.toString())
        Apoio.esperar { noHub("j1")!!.optString("url") == "https://b.example/" }
        botao(j.card!!, "‹")!!.performClick()
        Apoio.esperar { noHub("j1")!!.optString("url") == "https://a.example/" }
        botao(j.card!!, "›")!!.performClick()
        Apoio.esperar { noHub("j1")!!.optString("url") == "https://b.example/" }
    }

    @Test fun acoesDaCentral() {
        abrir()
        // Each action name opens something different: nota creates a window, navegador-celular
        // starts MainActivity, parear and hub open dialogs identified by title, and foto starts an
        // image capture for a result.
        act.agir("nota")
        Apoio.esperar { act.janelas.size == 1 }
        act.agir("navegador-celular")
        assertEquals(MainActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        act.agir("parear")
        Apoio.esperar { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == "Parear dispositivo" }
        act.agir("hub")
        assertEquals("Conectar a um hub", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        act.agir("foto")
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(act).nextStartedActivityForResult.intent.action)
    }

    @Test fun linkDePareamentoConectaEAvisoLevaAJanela() {
        fora("/acao", """{"page":"p1","acao":"nota"}""")
        // The code is requested straight from the hub instead of being read from a QR.
        val codigo = fora("/pair-code", "{}").getString("code")
        // Launching with a pairing link plus EXTRA_PEDIDO both connects, storing a token, and
        // focuses window j1.
        abrir(Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:${hub.porta}/pair?c=$codigo")).putExtra(Avisos.EXTRA_PEDIDO, "j1"), 1)
        Apoio.esperar { ShadowToast.getTextOfLatestToast()?.startsWith("conectado ao hub como") == true }
        assertTrue(Apoio.prefs().getString("token", "")!!.isNotEmpty())
        assertEquals("j1", act.foco)
        act.foco = null
        // A new intent carrying the extra sets foco again on the already-running activity.
        ctl.newIntent(Intent().putExtra(Avisos.EXTRA_PEDIDO, "j1"))
        assertEquals("j1", act.foco)
    }

    @Test fun fotoEnquadradaViraJanelaDeImagem() {
        abrir()
        act.agir("foto")
        val pedido = shadowOf(act).nextStartedActivityForResult
        val saida = pedido.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The capture is written to a FileProvider URI under fotos in the cache directory. The
        // test writes a 400×300 JPEG there before delivering RESULT_OK.
        assertEquals("content://com.zalnevio.browser.files/fotos/foto.jpg", saida.toString())
        File(act.cacheDir, "fotos/foto.jpg").outputStream().use {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(act).receiveResult(pedido.intent, Activity.RESULT_OK, null)
        val raiz = act.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // The crop overlay is the last child added to the root, and its second child is the
        // ScanQuadroView.
        val ov = raiz.getChildAt(raiz.childCount - 1) as ViewGroup
        shadowOf(Looper.getMainLooper()).idle()
        val quadro = ov.getChildAt(1)
        assertTrue(quadro is ScanQuadroView)
        // pos is private, so it is read by reflection.
        fun pos() = ScanQuadroView::class.java.getDeclaredField("pos").apply { isAccessible = true }.get(quadro) as FloatArray
        val antes = pos().copyOf()
        // The touch lands 5 px from the first point and moves to offset (40,30). pos[0] ends at
        // antes[0]+40, the finger's position, with no carried 5 px offset.
        quadro.dispatchTouchEvent(toque(MotionEvent.ACTION_DOWN, antes[0] + 5, antes[1] + 5))
        quadro.dispatchTouchEvent(toque(MotionEvent.ACTION_MOVE, antes[0] + 40, antes[1] + 30))
        assertEquals(antes[0] + 40, pos()[0])
        // enviar removes the overlay and creates an image window whose print on the hub is longer
        // than 100 characters.
        botao(ov, "enviar")!!.performClick()
        assertTrue(ov.parent == null)
        Apoio.esperar { act.janelas.size == 1 }
        assertEquals("imagem", act.janelas.values.first().tipo)
        assertTrue(noHub(act.janelas.keys.first())!!.optString("print").length > 100)
    }
}
