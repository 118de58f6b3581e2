/*
 * Runs a single-WebView browser screen: it turns URL-bar text into addresses or searches, and
 * hands downloads, file picks, JS dialogs and external-scheme links to Android. onCreate binds
 * views and reads the inspector script before configuring the WebView, then restores state or
 * loads home, and only then handles a shared link so home does not replace it. The two client
 * classes keep the URL bar, nav buttons and TabState in step with each navigation, and reinject
 * Eruda while inspectorAuto is on. Preferences under PREFS hold the inspector, desktop and fleet
 * settings, and the companion instance lets other code drive the page.
 */
package com.zalnevio.browser

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import com.zalnevio.comum.Atualizador

/**
 * Tela principal do Zalnevio: barra de URL, WebView e DevTools via Eruda.
 *
 * O inspetor (Eruda — elementos, console, rede, recursos) é injetado nas
 * páginas quando ativado, com bootstrap guardado contra execução dupla. Inicia
 * minimizado e é reaplicado no pagecommit (antes do fim do carregamento).
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var urlBar: EditText
    private lateinit var progressBar: ProgressBar
    private lateinit var navBack: ImageButton
    private lateinit var navForward: ImageButton
    private lateinit var inspectorBtn: ImageButton
    private lateinit var findBar: View
    private lateinit var findInput: EditText
    private lateinit var findCount: TextView

    /**
     * Full text of the bundled eruda.min.js, or null when the asset can't be read, in which case
     * runErudaJs returns without doing anything.
     */
    private var erudaSource: String? = null
    /**
     * Whether Eruda is injected into every page; saved under KEY_INSPECTOR and flipped by the
     * toolbar button or the menu.
     */
    private var inspectorAuto = true
    /**
     * When true the WebView sends DESKTOP_UA; when false the user agent is set to null, which
     * makes WebView fall back to its own default.
     */
    private var desktopMode = false
    // Set when back goes home from a page with no history; the home then drops that page.
    private var inicioSemHistorico = false
    /**
     * Pending answer for the page's file input; it must receive exactly one value, a result or
     * null, or the page keeps waiting, so it is cleared after each delivery.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts; parseResult yields null on cancel, which tells the page that no file was
     * chosen.
     */
    private val fileChooser = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        filePathCallback?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        )
        filePathCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        inspectorAuto = prefs.getBoolean(KEY_INSPECTOR, true)
        desktopMode = prefs.getBoolean(KEY_DESKTOP, false)

        webView = findViewById(R.id.web_view)
        urlBar = findViewById(R.id.url_bar)
        progressBar = findViewById(R.id.progress)
        navBack = findViewById(R.id.nav_back)
        navForward = findViewById(R.id.nav_forward)
        inspectorBtn = findViewById(R.id.inspector_btn)
        findBar = findViewById(R.id.find_bar)
        findInput = findViewById(R.id.find_input)
        findCount = findViewById(R.id.find_count)

        // Read before setupWebView so the first page callback can already inject the inspector.
        loadErudaSource()
        setupWebView()
        wireToolbar()
        wireFindBar()
        syncInspectorUi()

        // Voltar: fecha a busca, navega no histórico e por fim sai da página
        // inicial.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Order matters: an open find bar takes back first, then WebView history; off home
            // with no history it loads home and sets the flag, and only at home with no history
            // does it finish.
            override fun handleOnBackPressed() = when {
                findBar.visibility == View.VISIBLE -> hideFindBar()
                webView.canGoBack() -> webView.goBack()
                webView.url != HOME_URL -> { inicioSemHistorico = true; webView.loadUrl(HOME_URL) }
                else -> finish()
            }
        })

        // restoreState brings back the back/forward list, so the URL bar and buttons are refreshed
        // right away instead of waiting for a page callback.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
            updateUrlBar(webView.url)
            updateNavButtons()
        } else {
            webView.loadUrl(HOME_URL)
        }

        // Share-sheet: URL compartilhada para o Zalnevio abre nesta aba (depois da inicial, que
        // senão a substituiria).
        handleSendIntent(intent)

        // Registra esta instância e sobe o worker da frota se o usuário já o
        // tinha ativo.
        instance = this
        // The worker is started only when it was left on and a hub URL is saved, the same test the
        // fleet dialog uses before restarting it.
        if (prefs.getBoolean("worker_on", false) &&
            !prefs.getString("hub", "").isNullOrBlank()
        ) {
            startWorkerService()
        }
        Atualizador.checar(this, "browser") { Atualizador.perguntar(this, it) }
    }

    override fun onDestroy() {
        // The identity check keeps a newer activity, already published in its own onCreate, from
        // being cleared when an older one is destroyed.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleSendIntent(intent)
    }

    private fun handleSendIntent(intent: Intent?) {
        // Only plain-text shares are taken; the text goes through smartUrl, so a shared phrase
        // with a space becomes a search.
        if (intent?.action != Intent.ACTION_SEND || intent.type != "text/plain") return
        val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
        if (text.isNotBlank()) webView.loadUrl(smartUrl(text))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    // ---- Inspetor (Eruda) ---------------------------------------------------

    private fun loadErudaSource() {
        // Any read error leaves the inspector unavailable instead of failing startup.
        erudaSource = try {
            assets.open("eruda.min.js").bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        }
    }

    // ---- WebView ------------------------------------------------------------

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.setBackgroundColor(Color.parseColor("#0B0E14"))
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportMultipleWindows(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            cacheMode = WebSettings.LOAD_DEFAULT
            // null resets WebView to its default mobile user agent.
            userAgentString = if (desktopMode) DESKTOP_UA else null
        }
        webView.webViewClient = ZalnevioClient()
        webView.webChromeClient = ZalnevioChromeClient()
        // Content the WebView can't show is passed to download; the content length argument is
        // ignored.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            download(url, userAgent, contentDisposition, mimeType)
        }
    }

    private fun wireToolbar() {
        // Selecting everything on focus lets a new address replace the old one in one go.
        urlBar.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) urlBar.selectAll() }
        urlBar.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                loadFromUrlBar()
                true
            } else false
        }
        // These calls don't check history; updateNavButtons disables the buttons when there is
        // nowhere to go.
        navBack.setOnClickListener { webView.goBack() }
        navForward.setOnClickListener { webView.goForward() }
        findViewById<ImageButton>(R.id.nav_reload).setOnClickListener {
            // Sem URL carregada, "atualizar" dispara a navegação da barra.
            if (webView.url.isNullOrBlank()) loadFromUrlBar() else webView.reload()
        }
        inspectorBtn.setOnClickListener { toggleInspector() }
        findViewById<ImageButton>(R.id.menu_btn).setOnClickListener { showMenu(it) }
    }

    private fun showMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        popup.menuInflater.inflate(R.menu.main_menu, popup.menu)
        // Check marks are set from live state every time, since the menu is inflated anew on each
        // open.
        popup.menu.findItem(R.id.action_inspector).isChecked = inspectorAuto
        popup.menu.findItem(R.id.action_desktop).isChecked = desktopMode
        popup.menu.findItem(R.id.action_worker_toggle).isChecked =
            getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("worker_on", false)
        popup.setOnMenuItemClickListener { item -> onMenuItem(item) }
        popup.show()
    }

    private fun onMenuItem(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_inspector -> setInspectorEnabled(!inspectorAuto)
            R.id.action_worker_toggle -> toggleWorker(item)
            R.id.action_fleet_settings -> showFleetSettings()
            R.id.action_viewports -> startActivity(Intent(this, ViewportsActivity::class.java))
            R.id.action_desktop -> {
                // Saved, then applied to the live settings; reload fetches the current page again
                // with the new user agent.
                desktopMode = !desktopMode
                getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_DESKTOP, desktopMode).apply()
                webView.settings.userAgentString = if (desktopMode) DESKTOP_UA else null
                webView.reload()
                toast(if (desktopMode) "Modo desktop ativado" else "Modo mobile ativado")
            }
            R.id.action_find -> showFindBar()
            R.id.action_external -> {
                val url = webView.url
                if (!url.isNullOrBlank() && url.startsWith("http")) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (_: Exception) {
                        toast("Nenhum navegador encontrado")
                    }
                }
            }
            R.id.action_clear -> confirmClearData()
            R.id.action_about -> showAbout()
        }
        // Every item, including an unknown id, reports the click as handled.
        return true
    }

    // ---- Navegação ---------------------------------------------------------

    private fun loadFromUrlBar() {
        // Blank input comes back as "" and nothing loads; focus is cleared before loading so
        // updateUrlBar may rewrite the bar once the page reports its URL.
        val resolved = smartUrl(urlBar.text.toString())
        if (resolved.isBlank()) return
        urlBar.clearFocus()
        webView.loadUrl(resolved)
    }

    private fun smartUrl(raw: String): String {
        val input = raw.trim()
        if (input.isEmpty()) return input
        if (input == HOME_ALIAS) return HOME_URL
        return when {
            input.startsWith("http://") || input.startsWith("https://") -> input
            input == "about:blank" -> input
            // A space wins over dots, so "a.b c" is searched rather than opened.
            input.contains(' ') || (!input.contains('.') && !input.contains(':')) ->
                "https://duckduckgo.com/?q=" + Uri.encode(input)
            else -> "https://$input"
        }
    }

    // ---- Downloads ---------------------------------------------------------

    private fun download(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        // guessFileName takes the name from Content-Disposition when present, otherwise from the
        // URL and MIME type.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        // DownloadManager.Request throws for schemes other than http and https, such as blob: or
        // data:; that and any enqueue error end in the failure toast.
        try {
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle(fileName)
                setDescription("Zalnevio")
                setMimeType(mimeType)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                // Encaminha os cookies da página junto com o download.
                CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                // The page's own user agent is sent so the server answers the download as it
                // answered the page.
                addRequestHeader("User-Agent", userAgent)
            }
            (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            toast("Download iniciado: $fileName")
        } catch (_: Exception) {
            toast("Falha no download")
        }
    }

    // ---- Inspetor: alternância e atalhos -----------------------------------

    private fun syncInspectorUi() {
        // The tint mirrors inspectorAuto: the first colour when on, the second when off.
        inspectorBtn.setColorFilter(Color.parseColor(if (inspectorAuto) "#58C4DC" else "#9DAAB6"))
    }

    private fun toggleInspector() = setInspectorEnabled(!inspectorAuto)

    /**
     * The choice is saved before touching the page; enabling shows the panel at once, while page
     * callbacks inject it hidden.
     */
    private fun setInspectorEnabled(enabled: Boolean) {
        inspectorAuto = enabled
        getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_INSPECTOR, enabled).apply()
        syncInspectorUi()
        if (enabled) {
            runErudaJs(show = true)
            toast("Inspetor ativado")
        } else {
            // Destroys Eruda and resets both guard flags, so a later enable on the same page
            // injects and boots it again.
            webView.evaluateJavascript(
                "(function(){window.eruda&&window.eruda.destroy();window.__smEruda=0;window.__smErudaOk=0})()",
                null
            )
            toast("Inspetor desativado")
        }
    }

    /**
     * The guard flags live on window, so every new document starts without them. __smErudaOk means
     * booted, so only show if asked; __smEruda alone means injected but still waiting for
     * DOMContentLoaded, so only record the show request, which boot then honours.
     */
    private fun runErudaJs(show: Boolean) {
        val src = erudaSource ?: return
        val js = """
            (function(){
              if(window.__smErudaOk){${if (show) "window.eruda.show('elements');" else ""};return}
              if(window.__smEruda){${if (show) "window.__smPendingShow=1;" else ""};return}
              window.__smEruda=1;
              window.__smPendingShow=${if (show) 1 else 0};
              $src
              function boot(){
                try{
                  window.eruda.init({autoScale:true,theme:'dark'});
                  window.__smErudaOk=1;
                  if(window.__smPendingShow){window.eruda.show('elements')}
                }catch(e){}
              }
              if(document.readyState==='loading'){document.addEventListener('DOMContentLoaded',boot)}else{boot()}
            })()
        """.trimIndent()
        // No callback: the script's return value isn't used.
        webView.evaluateJavascript(js, null)
    }

    // ---- Barra de busca (localizar na página) -------------------------------

    private fun showFindBar() {
        findBar.visibility = View.VISIBLE
        // Focus puts the keyboard on the search field; typing then drives findAllAsync through the
        // watcher in wireFindBar.
        findInput.requestFocus()
    }

    private fun hideFindBar() {
        findBar.visibility = View.GONE
        webView.clearMatches()
        // Emptying the field also fires the watcher, which clears matches again with no further
        // effect.
        findInput.setText("")
        findCount.text = ""
    }

    private fun wireFindBar() {
        webView.setFindListener { _, matchCount, isDone ->
            if (isDone) findCount.text = if (matchCount > 0) "$matchCount" else "0/0"
        }
        findInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val findQuery = s?.toString().orEmpty()
                // Each edit restarts the search over the whole text; an empty field just removes
                // highlights.
                if (findQuery.isNotEmpty()) webView.findAllAsync(findQuery) else webView.clearMatches()
            }
        })
        findInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                // The keyboard's Next action steps forward, like the find_next button.
                webView.findNext(true)
                true
            } else false
        }
        findViewById<ImageButton>(R.id.find_prev).setOnClickListener { webView.findNext(false) }
        findViewById<ImageButton>(R.id.find_next).setOnClickListener { webView.findNext(true) }
        findViewById<ImageButton>(R.id.find_close).setOnClickListener { hideFindBar() }
    }

    // ---- Privacidade e "Sobre" ----------------------------------------------

    private fun confirmClearData() {
        AlertDialog.Builder(this)
            .setTitle("Limpar dados")
            .setMessage("Cookies, cache e armazenamento serão removidos.")
            .setPositiveButton("Limpar") { _, _ ->
                webView.clearCache(true)
                // clearCache(true) also removes files cached on disk; clearHistory empties the
                // back list, so back will next go home.
                webView.clearFormData()
                webView.clearHistory()
                CookieManager.getInstance().removeAllCookies(null)
                // flush writes the cookie removal to storage so it holds even if the process ends
                // soon after.
                CookieManager.getInstance().flush()
                WebStorage.getInstance().deleteAllData()
                toast("Dados limpos")
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun showAbout() {
        var version = "sistema"
        try {
            // getCurrentWebViewPackage needs API 26; the try keeps the "sistema" label wherever
            // the call fails.
            WebView.getCurrentWebViewPackage()?.versionName?.let { version = it }
        } catch (_: Exception) {
        }
        AlertDialog.Builder(this)
            .setTitle("Zalnevio 1.0")
            .setMessage(
                "Navegador com DevTools integrado.\n\n" +
                "Motor de renderização: WebView Chromium $version.\n" +
                "Inspetor: Eruda (elementos, console, rede, recursos).\n\n" +
                "Dica: com o aparelho conectado ao PC, também funciona em chrome://inspect."
            )
            .setPositiveButton("OK", null)
            .show()
    }

    // ---- Utilidades ---------------------------------------------------------

    private fun updateUrlBar(url: String?) {
        // Skipped while the user edits the bar so page events don't overwrite their typing.
        if (urlBar.hasFocus()) return
        urlBar.setText(
            when {
                url == null || url == "about:blank" -> ""
                // A página inicial (asset) vira o alias curto na barra.
                url == HOME_URL -> HOME_ALIAS
                else -> url
            }
        )
    }

    private fun updateNavButtons() {
        navBack.isEnabled = webView.canGoBack()
        navForward.isEnabled = webView.canGoForward()
        // Disabled buttons are dimmed to 35% opacity.
        navBack.alpha = if (navBack.isEnabled) 1f else 0.35f
        navForward.alpha = if (navForward.isEnabled) 1f else 0.35f
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    // ---- API pública (executa na thread de UI) ------------------------------

    fun navigate(url: String) = runOnUiThread { webView.loadUrl(smartUrl(url)) }

    /**
     * cb runs on the UI thread with the evaluateJavascript result, a JSON-encoded string that
     * reads "null" for undefined.
     */
    fun evalJs(js: String, cb: (String) -> Unit) =
        runOnUiThread { webView.evaluateJavascript(js) { result -> cb(result) } }

    /**
     * Guarded here because external callers don't see the button state.
     */
    fun goBack() = runOnUiThread { if (webView.canGoBack()) webView.goBack() }

    fun goForward() = runOnUiThread { if (webView.canGoForward()) webView.goForward() }

    fun reload() = runOnUiThread { webView.reload() }

    /** Volta à página inicial carregando o asset. */
    fun goHome() = runOnUiThread { webView.loadUrl(HOME_URL) }

    // ---- Frota: worker em background (cliente do hub) -----------------------

    private fun startWorkerService() {
        // Started as a foreground service so it may be started while the app is in the background;
        // the service then has to call startForeground promptly.
        ContextCompat.startForegroundService(this, Intent(this, WorkerService::class.java))
    }

    private fun toggleWorker(item: MenuItem) {
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The flag is flipped and saved even without a hub; the settings dialog then opens, and
        // its Save starts the worker because it finds worker_on true with a hub.
        val on = !prefs.getBoolean("worker_on", false)
        prefs.edit().putBoolean("worker_on", on).apply()
        item.isChecked = on
        if (on) {
            if (prefs.getString("hub", "").isNullOrBlank()) {
                toast("Configure o hub primeiro")
                showFleetSettings()
            } else {
                startWorkerService()
                toast("Worker ativo na frota")
            }
        } else {
            stopService(Intent(this, WorkerService::class.java))
            toast("Worker desligado")
        }
    }

    private fun showFleetSettings() {
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Builds one single-line field prefilled with the saved value; numeric fields get a number
        // keyboard.
        fun field(hint: String, value: String, numeric: Boolean = false): EditText {
            return EditText(this).apply {
                this.hint = hint
                setText(value)
                setSingleLine(true)
                if (numeric) inputType = InputType.TYPE_CLASS_NUMBER
            }
        }

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding is in raw pixels.
            setPadding(64, 48, 64, 0)
        }
        val hub = field(
            "URL do hub (http://100.x.y.z:7334)",
            prefs.getString("hub", "").orEmpty()
        )
        val wid = field("ID do worker na frota", prefs.getString("wid", "").orEmpty())
        // Defaults when nothing is saved: 5000 ms for push and CdpRelay.DEFAULT_PORT for the port.
        val push = field("Intervalo de push (ms)", prefs.getInt("push_iv", 5000).toString(), true)
        val port = field("Porta do tunel CDP", prefs.getInt("cdp_port", CdpRelay.DEFAULT_PORT).toString(), true)
        layout.addView(hub)
        layout.addView(wid)
        layout.addView(push)
        layout.addView(port)

        // On Save, text is trimmed and an invalid number such as "abc" or an empty field falls
        // back to 5000 or DEFAULT_PORT; apply() updates the in-memory prefs at once, so the
        // restart check right after sees the new hub.
        AlertDialog.Builder(this)
            .setTitle("Frota Zalnevio")
            .setView(layout)
            .setPositiveButton("Salvar") { _, _ ->
                prefs.edit()
                    .putString("hub", hub.text.toString().trim())
                    .putString("wid", wid.text.toString().trim())
                    .putInt("push_iv", push.text.toString().toIntOrNull() ?: 5000)
                    .putInt("cdp_port", port.text.toString().toIntOrNull() ?: CdpRelay.DEFAULT_PORT)
                    .apply()
                // Worker ligado com os campos novos: reinicia para aplicar.
                if (prefs.getBoolean("worker_on", false) &&
                    !prefs.getString("hub", "").isNullOrBlank()) {
                    // Stop comes before start so a running service is recreated instead of only
                    // receiving another start command.
                    stopService(Intent(this, WorkerService::class.java))
                    startWorkerService()
                }
                // Sincroniza a configuração com o Wear.
                WearSync.enviar(this)
                toast("Frota configurada")
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Decides which links stay in the WebView and, after each navigation, refreshes the bar,
     * buttons, TabState and inspector.
     */
    private inner class ZalnevioClient : WebViewClient() {

        // Mantém navegação HTTP(S) dentro do WebView; links de outros apps (tel:,
        // mailto:, intent:) são despachados para o app correspondente.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            return when (uri.scheme) {
                // false lets the WebView load http, https and scheme-less URLs itself; every other
                // scheme is blocked inside the WebView.
                null, "http", "https" -> false
                else -> {
                    // O esquema zalnevio não abre intent; os demais só são
                    // despachados quando iniciados pelo usuário (hasGesture).
                    if (uri.scheme != "zalnevio" && request.hasGesture()) {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                        } catch (_: Exception) {
                            toast("Sem app para abrir este link")
                        }
                    }
                    // true is returned whether or not an app opened, so a script redirect to tel:
                    // without a gesture is dropped, and zalnevio: links never open anything.
                    true
                }
            }
        }

        override fun onPageCommitVisible(view: WebView, url: String?) {
            // Reaplica o Eruda assim que o novo documento começa a aparecer,
            // ainda antes do carregamento terminar. A guarda impede dupla
            // inicialização.
            if (inspectorAuto) runErudaJs(show = false)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // Without this, back would return to the page and load home again, never exiting.
            if (inicioSemHistorico && view.url == HOME_URL) { inicioSemHistorico = false; view.clearHistory() }
            // Injected again after load too; when commit-time injection already booted, the guard
            // flags make this call return at once.
            if (inspectorAuto) runErudaJs(show = false)
            updateUrlBar(view.url)
            updateNavButtons()
            // Home and about:blank are stored as null so TabState only holds real pages.
            TabState.url = view.url.takeIf { it != HOME_URL && it != "about:blank" }
        }

        // Cobre navegações SPA que não disparam onPageFinished.
        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            updateUrlBar(url)
            updateNavButtons()
            // Same filtering as onPageFinished, applied to the URL this callback reports.
            TabState.url = url.takeUnless { it == null || it == HOME_URL || it == "about:blank" }
        }
    }

    /**
     * Handles progress, title, file input, JS dialogs and permission prompts for the page.
     */
    private inner class ZalnevioChromeClient : WebChromeClient() {

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            progressBar.progress = newProgress
            // The bar shows only mid-load: 0 and 100 hide it, 42 shows it.
            progressBar.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            TabState.title = title
        }

        // <input type=file> via HTML.
        override fun onShowFileChooser(
            webView: WebView?,
            callback: ValueCallback<Array<Uri>>?,
            params: FileChooserParams?
        ): Boolean {
            // A new chooser while one is pending first answers the old one with null, so the older
            // request is not left waiting.
            filePathCallback?.onReceiveValue(null)
            filePathCallback = callback
            // The page's own accept types are used when params exist; otherwise any openable file
            // is offered.
            val intent = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
            }
            return try {
                fileChooser.launch(intent)
                true
            } catch (_: Exception) {
                // Returning false after clearing tells WebView no chooser opened, so it cancels
                // the request itself.
                filePathCallback = null
                false
            }
        }

        // Diálogos JS (alert/confirm/prompt) exibidos em AlertDialog nativo.
        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            // Returning true means the app owns result: each dialog path, including dismissal by
            // back or an outside tap, calls confirm or cancel so the page's script resumes.
            AlertDialog.Builder(this@MainActivity)
                .setMessage(message)
                .setPositiveButton("OK") { _, _ -> result?.confirm() }
                .setOnCancelListener { result?.cancel() }
                .show()
            return true
        }

        override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            AlertDialog.Builder(this@MainActivity)
                .setMessage(message)
                .setPositiveButton("OK") { _, _ -> result?.confirm() }
                .setNegativeButton("Cancelar") { _, _ -> result?.cancel() }
                .setOnCancelListener { result?.cancel() }
                .show()
            return true
        }

        override fun onJsPrompt(
            view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?,
        ): Boolean {
            // Prefilled with the page's default; OK hands back whatever text is in the field.
            val input = EditText(this@MainActivity).apply { setText(defaultValue) }
            AlertDialog.Builder(this@MainActivity)
                .setTitle(message)
                .setView(input)
                .setPositiveButton("OK") { _, _ -> result?.confirm(input.text.toString()) }
                .setNegativeButton("Cancelar") { _, _ -> result?.cancel() }
                .setOnCancelListener { result?.cancel() }
                .show()
            return true
        }

        // Sem permissões de localização/mídia pedidas ao usuário: nega em silêncio
        // em vez de deixar a requisição pendente.
        override fun onGeolocationPermissionsShowPrompt(
            origin: String?, callback: GeolocationPermissions.Callback?,
        ) = callback?.invoke(origin, false, false) ?: Unit

        /**
         * Camera and microphone requests are denied at once.
         */
        override fun onPermissionRequest(request: PermissionRequest?) = request?.deny() ?: Unit
    }

    companion object {
        /**
         * Name of the preferences file holding the inspector, desktop and fleet keys.
         */
        const val PREFS = "zalnevio"
        private const val KEY_INSPECTOR = "inspector_auto"
        private const val KEY_DESKTOP = "desktop_mode"
        // Instância viva: definida no onCreate, limpa no onDestroy.
        @Volatile
        var instance: MainActivity? = null
            private set
        /**
         * Home is a bundled asset; the bar shows HOME_ALIAS instead and smartUrl maps it back.
         */
        private const val HOME_URL = "file:///android_asset/home.html"
        private const val HOME_ALIAS = "zalnevio://home"
        /**
         * A desktop Chrome on Linux string, so sites serve their desktop layouts.
         */
        private const val DESKTOP_UA =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/126.0.0.0 Safari/537.36"
    }
}
