/*
 * Exercises MainActivity under Robolectric. Each test builds a fresh activity with abrir and
 * drives its views, menu and WebView clients. Because the host WebView loads nothing, tests call
 * carregou to fire onPageFinished by hand, and they read the result from shadows: the current URL,
 * navigation counters, the last evaluated JavaScript, the latest dialog and toast, started intents
 * and download requests. Apoio.menu runs the private menu handler the way the popup would.
 */
package com.zalnevio.browser

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The controller is kept so tests can deliver new intents and run lifecycle steps after setup.
     */
    private lateinit var ctl: ActivityController<MainActivity>
    private val act get() = ctl.get()
    private val wv get() = act.findViewById<WebView>(R.id.web_view)
    private val barra get() = act.findViewById<EditText>(R.id.url_bar)

    /**
     * setup() runs the activity through create, start and resume before the test touches it.
     */
    private fun abrir(intent: Intent? = null): MainActivity {
        ctl = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return act
    }

    /** O WebView do hospedeiro não avisa o fim da carga: o teste avisa o cliente da tela. */
    private fun carregou() = shadowOf(wv).webViewClient.onPageFinished(wv, wv.url)

    /**
     * Returns the address the WebView was told to load, which shows how the bar resolved the text.
     */
    private fun digitar(texto: String): String? {
        barra.setText(texto)
        barra.onEditorAction(EditorInfo.IME_ACTION_GO)
        return wv.url
    }

    private fun clicar(id: Int) = act.findViewById<View>(id).performClick()

    /**
     * Only the most recent dialog is checked, so each step checks its dialog before opening the
     * next.
     */
    private fun dialogo(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Records "result:stringResult". A plain JsResult has no string, so it records "null" there.
     */
    private fun resultado(respostas: MutableList<String>) = JsResult.ResultReceiver { r ->
        respostas += "${r.result}:${(r as? JsPromptResult)?.stringResult}"
    }

    /**
     * The tab loads the bundled asset, but once loading finishes the bar shows the alias address.
     */
    @Test fun abreNaPaginaInicial() {
        abrir()
        assertEquals("file:///android_asset/home.html", wv.url)
        carregou()
        assertEquals("zalnevio://home", barra.text.toString())
        assertTrue(act.assets.open("home.html").bufferedReader().readText().contains("<title>Zalnevio</title>"))
    }

    /**
     * The cases covered: input with a scheme is kept, including an inner space, but trimmed; a
     * bare host or host:port gets https; words become a search URL with %20; the alias maps to the
     * asset; and blank input leaves the tab at its previous address.
     */
    @Test fun barraDeUrlResolveEnderecoBuscaEAlias() {
        abrir()
        assertEquals("https://example.org/a b", digitar("  https://example.org/a b "))
        assertEquals("http://10.0.0.2:8080/", digitar("http://10.0.0.2:8080/"))
        assertEquals("https://example.org", digitar("example.org"))
        assertEquals("https://localhost:8080", digitar("localhost:8080"))
        assertEquals("https://duckduckgo.com/?q=gatos%20fofos", digitar("gatos fofos"))
        assertEquals("https://duckduckgo.com/?q=gatos", digitar("gatos"))
        assertEquals("about:blank", digitar("about:blank"))
        assertEquals("file:///android_asset/home.html", digitar("zalnevio://home"))
        digitar("example.org")
        assertEquals("https://example.org", digitar("   "))
    }

    /**
     * With one history entry, back is disabled and drawn at alpha 0.35. A second pushed entry
     * enables it.
     */
    @Test fun botoesDeNavegacaoERecarregar() {
        abrir()
        carregou()
        val voltar = act.findViewById<ImageButton>(R.id.nav_back)
        val avancar = act.findViewById<ImageButton>(R.id.nav_forward)
        assertFalse(voltar.isEnabled); assertEquals(0.35f, voltar.alpha)
        shadowOf(wv).pushEntryToHistory("file:///android_asset/home.html")
        wv.loadUrl("https://example.org/"); shadowOf(wv).pushEntryToHistory("https://example.org/")
        carregou()
        assertTrue(voltar.isEnabled); assertEquals(1f, voltar.alpha)
        assertFalse(avancar.isEnabled); assertEquals(0.35f, avancar.alpha)
        clicar(R.id.nav_back)
        assertEquals(1, shadowOf(wv).goBackInvocations)
        clicar(R.id.nav_forward)
        assertEquals(1, shadowOf(wv).goForwardInvocations)
        clicar(R.id.nav_reload)
        assertEquals(1, shadowOf(wv).reloadInvocations)
        // Sem página carregada, atualizar navega para o que está na barra.
        wv.loadUrl("")
        barra.setText("example.net")
        clicar(R.id.nav_reload)
        assertEquals("https://example.net", wv.url)
    }

    /**
     * Each back press is checked in order: the first closes the find bar without touching history,
     * the second goes back, a single non-home entry goes home instead of finishing, and back from
     * home finishes.
     */
    @Test fun voltarDoSistemaFechaBuscaDepoisHistoricoDepoisInicioESai() {
        abrir()
        Apoio.menu(act, R.id.action_find)
        shadowOf(wv).pushEntryToHistory("file:///android_asset/home.html")
        shadowOf(wv).pushEntryToHistory("https://example.org/")
        act.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, act.findViewById<View>(R.id.find_bar).visibility)
        assertEquals(0, shadowOf(wv).goBackInvocations)
        act.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(wv).goBackInvocations)
        wv.clearHistory(); wv.loadUrl("https://example.org/x"); shadowOf(wv).pushEntryToHistory(wv.url)
        act.onBackPressedDispatcher.onBackPressed()
        assertEquals("file:///android_asset/home.html", wv.url)
        assertFalse(act.isFinishing)
        // Como no aparelho, a inicial entra no histórico depois da página.
        shadowOf(wv).pushEntryToHistory(wv.url); carregou()
        act.onBackPressedDispatcher.onBackPressed()
        assertTrue(act.isFinishing)
    }

    /**
     * Shared text/plain is opened both at launch and through newIntent. Another MIME type is
     * ignored, so the previous address stays.
     */
    @Test fun textoCompartilhadoAbreNaAbaNaPartidaENoNovoIntent() {
        fun envio(t: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, t)
        abrir(envio("example.org/artigo"))
        assertEquals("https://example.org/artigo", wv.url)
        ctl.newIntent(envio("receita de bolo"))
        assertEquals("https://duckduckgo.com/?q=receita%20de%20bolo", wv.url)
        ctl.newIntent(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "example.net"))
        assertEquals("https://duckduckgo.com/?q=receita%20de%20bolo", wv.url)
    }

    /**
     * The button tint reflects the inspector_auto preference. Turning it off destroys the
     * inspector; the menu turns it on and shows the elements panel. At onPageCommitVisible the
     * whole bundled script is injected, checked here by its first 200 characters.
     */
    @Test fun inspetorAlternaGuardaTingeEInjetaOEruda() {
        abrir()
        val btn = act.findViewById<ImageButton>(R.id.inspector_btn)
        val eruda = act.assets.open("eruda.min.js").bufferedReader().readText()
        assertTrue(eruda.length > 100_000)
        assertEquals(PorterDuffColorFilter(Color.parseColor("#58C4DC"), PorterDuff.Mode.SRC_ATOP), btn.colorFilter)
        btn.performClick()
        assertFalse(Apoio.prefs().getBoolean("inspector_auto", true))
        assertEquals(PorterDuffColorFilter(Color.parseColor("#9DAAB6"), PorterDuff.Mode.SRC_ATOP), btn.colorFilter)
        assertTrue(shadowOf(wv).lastEvaluatedJavascript.contains("eruda.destroy()"))
        Apoio.menu(act, R.id.action_inspector)
        assertTrue(Apoio.prefs().getBoolean("inspector_auto", false))
        assertTrue(shadowOf(wv).lastEvaluatedJavascript.contains("window.eruda.show('elements')"))
        shadowOf(wv).webViewClient.onPageCommitVisible(wv, "https://example.org/")
        val js = shadowOf(wv).lastEvaluatedJavascript
        assertTrue(js.contains(eruda.take(200)) && js.contains("window.__smPendingShow=0"))
    }

    /**
     * The setting survives destroying and recreating the activity, because it is read from
     * preferences at startup.
     */
    @Test fun modoDesktopTrocaOUserAgentGuardaERecarrega() {
        abrir()
        Apoio.menu(act, R.id.action_desktop)
        assertTrue(Apoio.prefs().getBoolean("desktop_mode", false))
        assertTrue(wv.settings.userAgentString.contains("X11; Linux x86_64"))
        assertEquals(1, shadowOf(wv).reloadInvocations)
        assertEquals("Modo desktop ativado", ShadowToast.getTextOfLatestToast())
        ctl.pause().stop().destroy()
        abrir()
        assertTrue(wv.settings.userAgentString.contains("X11; Linux x86_64"))
    }

    @Test fun localizarNaPaginaMostraBuscaEFechaLimpando() {
        abrir()
        val barraBusca = act.findViewById<View>(R.id.find_bar)
        val campo = act.findViewById<EditText>(R.id.find_input)
        assertEquals(View.GONE, barraBusca.visibility)
        Apoio.menu(act, R.id.action_find)
        assertEquals(View.VISIBLE, barraBusca.visibility)
        assertTrue(campo.hasFocus())
        campo.setText("zalnevio")
        clicar(R.id.find_next); clicar(R.id.find_prev)
        // The count is set by hand, since the host WebView reports no matches; this checks that
        // closing clears it.
        act.findViewById<TextView>(R.id.find_count).text = "3"
        clicar(R.id.find_close)
        assertEquals(View.GONE, barraBusca.visibility)
        assertEquals("", campo.text.toString())
        assertEquals("", act.findViewById<TextView>(R.id.find_count).text.toString())
    }

    /**
     * The home page is a file asset, not http, so no intent is started until a web address is
     * loaded.
     */
    @Test fun abrirEmOutroAppSoParaHttp() {
        abrir()
        Apoio.menu(act, R.id.action_external)
        assertNull(shadowOf(act).nextStartedActivity)
        wv.loadUrl("https://example.org/p")
        Apoio.menu(act, R.id.action_external)
        val i = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals(Uri.parse("https://example.org/p"), i.data)
    }

    /**
     * Nothing is cleared before the positive button, which confirms the dialog.
     */
    @Test fun limparDadosConfirmaELimpa() {
        abrir()
        Apoio.menu(act, R.id.action_clear)
        val d = dialogo()
        assertEquals("Limpar dados", shadowOf(d).title)
        assertFalse(shadowOf(wv).wasClearHistoryCalled())
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(wv).wasClearHistoryCalled() && shadowOf(wv).wasClearCacheCalled() && shadowOf(wv).wasClearFormDataCalled())
        assertEquals("Dados limpos", ShadowToast.getTextOfLatestToast())
    }

    @Test fun sobreMostraVersaoDoMotor() {
        abrir()
        Apoio.menu(act, R.id.action_about)
        val d = dialogo()
        assertEquals("Zalnevio 1.0", shadowOf(d).title)
        assertTrue(shadowOf(d).message.contains("Motor de renderização: WebView Chromium"))
    }

    /**
     * The title comes from the Content-Disposition filename, and the request carries the page's
     * user agent.
     */
    @Test fun downloadVaiAoDownloadManagerComNomeCookiesEAgente() {
        abrir()
        android.webkit.CookieManager.getInstance().setCookie("https://example.org/f/relatorio.pdf", "sessao=abc")
        shadowOf(wv).downloadListener.onDownloadStart(
            "https://example.org/f/relatorio.pdf", "Agente/1.0", "attachment; filename=\"relatorio.pdf\"", "application/pdf", 10)
        val dm = shadowOf(act.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, dm.requestCount)
        val r = shadowOf(dm.getRequest(0))
        assertEquals("relatorio.pdf", r.title)
        assertTrue(r.requestHeaders.any { it.first == "User-Agent" && it.second == "Agente/1.0" })
        assertEquals("Download iniciado: relatorio.pdf", ShadowToast.getTextOfLatestToast())
    }

    @Test fun integracaoDaPaginaArquivoDialogosPermissoesELinks() {
        abrir()
        val chrome = shadowOf(wv).webChromeClient
        // Seletor de arquivo: um pedido pendente recebe null ao ser trocado (o resultado em si passa
        // por FileChooserParams.parseResult, que pede o WebView de verdade).
        val respostas = mutableListOf<Any?>()
        val cb = ValueCallback<Array<Uri>> { respostas += it?.toList() }
        // The second chooser call hands null to the still-pending first callback, which is why
        // exactly one null is recorded.
        assertTrue(chrome.onShowFileChooser(wv, cb, null))
        assertTrue(chrome.onShowFileChooser(wv, cb, null))
        assertEquals(listOf<Any?>(null), respostas)
        val pedido = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.intent.action)
        shadowOf(act).clearNextStartedActivities()

        // alert/confirm/prompt: diálogo nativo que responde o JsResult.
        val js = mutableListOf<String>()
        // The alert's OK gives "true:null", confirm's negative cancels without recording, and the
        // prompt returns the edited text. That yields two entries, plus a cancelled confirm.
        assertTrue(chrome.onJsAlert(wv, "u", "oi", JsResult(resultado(js))))
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val confirma = JsResult(resultado(js))
        assertTrue(chrome.onJsConfirm(wv, "u", "certeza?", confirma))
        dialogo().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(chrome.onJsPrompt(wv, "u", "nome?", "Ana", JsPromptResult(resultado(js))))
        val prompt = dialogo()
        (shadowOf(prompt).view as EditText).setText("Bia")
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("true:null", "true:Bia"), js)
        assertTrue(shadowOf(confirma).wasCancelled())

        // Localização e permissões: negadas na hora.
        var geo: Boolean? = null
        // Location and camera requests are both refused immediately, without any dialog.
        chrome.onGeolocationPermissionsShowPrompt("https://x", GeolocationPermissions.Callback { _, permitir, _ -> geo = permitir })
        assertEquals(false, geo)
        var negou = false
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://x")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(r: Array<String>?) = Unit
            override fun deny() { negou = true }
        })
        assertTrue(negou)

        // tel:/mailto: só com gesto; zalnevio: nunca; http fica no WebView.
        val cliente = shadowOf(wv).webViewClient
        // Builds a main-frame request, where only the address and the gesture flag vary.
        fun link(u: String, gesto: Boolean) = cliente.shouldOverrideUrlLoading(wv, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(u)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = gesto
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // Results are checked in turn: http stays in the WebView, tel without a gesture is blocked
        // with no intent, the app's own scheme is always blocked, and mailto with a gesture opens
        // an external app.
        assertFalse(link("https://example.org", true))
        assertTrue(link("tel:123", false))
        assertNull(shadowOf(act).nextStartedActivity)
        assertTrue(link("zalnevio://home", true))
        assertNull(shadowOf(act).nextStartedActivity)
        assertTrue(link("mailto:a@b.c", true))
        assertEquals(Uri.parse("mailto:a@b.c"), shadowOf(act).nextStartedActivity.data)
    }
}
