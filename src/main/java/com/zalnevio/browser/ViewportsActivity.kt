/*
 * Shows every window of one hub page as a card on a canvas that can be panned with one finger and
 * zoomed with a pinch. Hub state is fetched on a background thread and applied on the main looper.
 * aplicar builds missing cards with criar, fills each card through preencher while its aplicando
 * flag is set, and drops cards the page no longer lists. reconectar raises geracao so that only
 * the newest event subscription acts. A debounced runnable draws each web card's body at one-third
 * size and posts it to /print. The ring button opens Central, whose callbacks focus a card, close
 * it, switch page or run an action, such as a camera photo that is cropped by four corners and
 * straightened before it goes to /imagem.
 */
package com.zalnevio.browser

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.zalnevio.comum.Tokens
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.hypot
import org.json.JSONArray
import org.json.JSONObject

/**
 * Viewports: as janelas da página selecionada no hub, cada uma um cartão no seu lugar de uma
 * tela que se arrasta e se amplia com pinça. Janela web é um WebView de verdade (o print do hub
 * aparece enquanto carrega); nota é texto com tinta por cima. A bolinha abre a Central.
 */
class ViewportsActivity : AppCompatActivity() {

    /** Uma janela do hub como cartão nesta tela. */
    class Janela(val wid: String, val tipo: String) {
        /**
         * Color string from the hub. When it is blank, a nota card keeps the default bar color.
         */
        var cor = ""
        /**
         * Root view of the card inside tela. focar reads its layout margins and size to center it.
         */
        var card: View? = null
        var wv: WebView? = null
        var tituloTv: TextView? = null
        var url: EditText? = null
        /**
         * For web cards this overlays the WebView with the hub print; for any type other than web
         * or nota it is the whole body.
         */
        var shot: View? = null
        /**
         * nota and ink are set only for "nota" windows; wv and url are set only for "web" windows.
         */
        var nota: EditText? = null
        var ink: InkView? = null
        var print: Bitmap? = null     // miniatura da bomba, para os cartões da Central
        var urlHub: String? = null    // último endereço que o hub e esta tela combinaram
        /**
         * Set to true by preencher when it starts loading an address that came from the hub.
         */
        var carregando = false
        /**
         * Set only around preencher inside aplicar, and cleared in a finally block so an exception
         * cannot leave it stuck on.
         */
        var aplicando = false         // valores remotos entrando: não reenviar ao hub
    }

    /**
     * Main-looper handler. Network threads use it to get back onto the UI thread, and it also
     * schedules the bomba.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Keyed by hub window id and kept in first-seen order, which is the order Central lists the
     * cards in.
     */
    val janelas = LinkedHashMap<String, Janela>()
    /**
     * Id of the page on screen. It is empty until the first state arrives, and aplicar falls back
     * to the first page when the id is not found.
     */
    var selPage = ""
    var paginas = JSONArray()
    /**
     * With tela's pivot at 0,0, a canvas point p appears on screen at pan + p × scale.
     */
    var scale = 1f
    var panX = 0f
    var panY = 0f
    var foco: String? = null
    /**
     * Window id asked for by an intent before its card exists. aplicar focuses that card once it
     * shows up and then clears this field.
     */
    private var pedido: String? = null
    /**
     * Incremented by reconectar and onDestroy. A callback that captured an older value does
     * nothing.
     */
    private var geracao = 0
    private lateinit var raiz: FrameLayout
    private lateinit var tela: FrameLayout
    private lateinit var central: Central
    private var fotoArq: File? = null

    /**
     * The camera writes into fotoArq. montarImagem runs only when the capture reports success.
     */
    private val camera = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        fotoArq?.takeIf { ok }?.let { montarImagem(it) }
    }

    private val bomba = Runnable { bombear() }

    /**
     * Builds the canvas, which at 16 px per dp is 964 × 3184 dp and therefore 15424 × 50944 px. It
     * then adds the ring button, starts the hub connection and handles the launching intent.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        raiz = FrameLayout(this).apply { setBackgroundColor(Color.parseColor(Tokens.BG)) }
        tela = FrameLayout(this).apply { pivotX = 0f; pivotY = 0f }
        // Tela grande o bastante para três colunas de oito cartões, que o pan e a pinça percorrem.
        raiz.addView(tela, FrameLayout.LayoutParams(dp(16 + 3 * (LARG + 16)).toInt(), dp(16 + 8 * (ALT + 16)).toInt()))
        val escala = ScaleGestureDetector(this, ScaleListener(this))
        // The last pointer position is updated on every event, including DOWN, so the first MOVE
        // delta is measured from the touch-down point.
        var ultX = 0f; var ultY = 0f
        // Pinça amplia; um dedo na tela vazia arrasta.
        raiz.setOnTouchListener { _, ev ->
            escala.onTouchEvent(ev)
            // Panning happens only with one pointer and no pinch in progress, so a pinch never
            // also drags the canvas.
            if (ev.actionMasked == MotionEvent.ACTION_MOVE && ev.pointerCount == 1 && !escala.isInProgress) {
                panX += ev.x - ultX; panY += ev.y - ultY; applyTransform()
            }
            ultX = ev.x; ultY = ev.y
            // Returning true keeps raiz receiving the rest of the gesture stream.
            true
        }
        val anel = ImageButton(this).apply {
            setImageResource(R.drawable.ic_ring)
            setBackgroundResource(R.drawable.ic_ring_bg)
            contentDescription = "Central"
            setOnClickListener { abrirCentral() }
        }
        raiz.addView(anel, FrameLayout.LayoutParams(dp(56).toInt(), dp(56).toInt(), Gravity.BOTTOM or Gravity.END).apply {
            setMargins(0, 0, dp(20).toInt(), dp(20).toInt())
        })
        setContentView(raiz)
        central = Central(this, raiz)
        Avisos.pedirPermissao(this)
        // reconectar runs before tratar. A request that tratar defers into pedido is served by the
        // aplicar that follows.
        reconectar()
        tratar(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        tratar(intent)
    }

    override fun onDestroy() {
        // Raising geracao makes late event callbacks stale, and the handler clear drops queued
        // aplicar posts and a pending bomba.
        geracao++
        handler.removeCallbacksAndMessages(null)
        janelas.values.forEach { it.wv?.destroy() }
        super.onDestroy()
    }

    /**
     * For example, at a density of 2.0, dp(16) gives 32f.
     */
    fun dp(v: Int): Float = v * resources.displayMetrics.density

    /** Id deste aparelho no hub: o "wid" da frota, senão o que o pareamento gravou. */
    fun wid(): String {
        val prefs = getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
        // A missing or blank "wid" falls back to "device_id". If both are missing, the result is
        // an empty string.
        return prefs.getString("wid", "").orEmpty().ifBlank { prefs.getString("device_id", "").orEmpty() }
    }

    fun applyTransform() {
        tela.scaleX = scale; tela.scaleY = scale
        tela.translationX = panX; tela.translationY = panY
    }

    /** Recarrega o estado e assina /events de novo; a assinatura anterior morre. */
    fun reconectar() {
        // The captured g drives two checks. Hub.eventos receives a predicate saying whether this
        // subscription is still current. Each posted event is checked again on the main thread,
        // because a newer reconectar may run between the post and its execution.
        val g = ++geracao
        carregar()
        Hub.eventos(this, { g == geracao }) { ev -> handler.post { if (g == geracao) evento(ev) } }
    }

    /**
     * Only "estado" (reload the whole state) and "aviso" are handled; any other type is ignored.
     */
    fun evento(ev: JSONObject) {
        when (ev.optString("tipo")) {
            "estado" -> carregar()
            "aviso" -> Avisos.mostrar(this, ev)
        }
    }

    /**
     * Any failure, whether network or JSON, is swallowed, and the current cards stay as they are.
     */
    private fun carregar() {
        Thread {
            try {
                val estado = JSONObject(Hub.get(this, "/estado"))
                handler.post { aplicar(estado) }
            } catch (_: Exception) {}
        }.start()
    }

    /** Aplica o estado do hub: cria e atualiza as janelas da página e tira as que sumiram. */
    fun aplicar(estado: JSONObject) {
        paginas = estado.optJSONArray("pages") ?: JSONArray()
        // With no pages at all, selPage becomes empty, arr is empty, and every existing card is
        // removed below.
        val pagina = pagina(selPage) ?: paginas.optJSONObject(0)
        selPage = pagina?.optString("id").orEmpty()
        val arr = pagina?.optJSONArray("janelas") ?: JSONArray()
        val vivas = HashSet<String>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // An existing id keeps the card and grid position from when it was first created, even
            // if the hub later reorders the windows.
            val j = janelas.getOrPut(o.optString("id")) { criar(o.optString("id"), o.optString("tipo"), i) }
            vivas += j.wid
            j.aplicando = true
            try { preencher(j, o) } finally { j.aplicando = false }
        }
        // filter first copies the stale keys into a list, so the map is not changed while its keys
        // are being iterated.
        janelas.keys.filter { it !in vivas }.forEach { id ->
            janelas.remove(id)?.let { tela.removeView(it.card); it.wv?.destroy() }
        }
        pedido?.let { if (it in janelas) { pedido = null; focar(it) } }
    }

    /**
     * A linear scan over the pages. It returns null when no page has the id, including when the id
     * is empty.
     */
    private fun pagina(id: String): JSONObject? =
        (0 until paginas.length()).map { paginas.getJSONObject(it) }.firstOrNull { it.optString("id") == id }

    private fun texto(s: String, cor: String = Tokens.TXT) = TextView(this).apply {
        text = s; textSize = 13f; setTextColor(Color.parseColor(cor)); maxLines = 1
    }

    /**
     * A minimum width of zero keeps single-glyph buttons as narrow as their text.
     */
    private fun botao(rotulo: String, acao: () -> Unit) = Button(this).apply {
        text = rotulo; textSize = 12f; isAllCaps = false; minWidth = 0; minimumWidth = 0
        setOnClickListener { acao() }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun criar(id: String, tipo: String, i: Int): Janela {
        val j = Janela(id, tipo)
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = dp(12); setColor(Color.parseColor(Tokens.BAR)); setStroke(dp(1).toInt(), Color.parseColor(Tokens.BORDA))
            }
            setPadding(dp(6).toInt(), dp(6).toInt(), dp(6).toInt(), dp(6).toInt())
        }
        val barra = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        j.tituloTv = texto(tipo)
        val corpo = FrameLayout(this)
        when (tipo) {
            "web" -> {
                barra.addView(botao("‹", BarraSiteVoltar(j, this)).apply { contentDescription = getString(R.string.back) })
                barra.addView(botao("›", BarraSiteAvancar(j, this)).apply { contentDescription = getString(R.string.forward) })
                val url = EditText(this).apply {
                    textSize = 12f; setSingleLine(); imeOptions = EditorInfo.IME_ACTION_GO
                    setTextColor(Color.parseColor(Tokens.TXT)); hint = getString(R.string.url_hint)
                    // GO loads the trimmed text exactly as typed and clears focus. The action is
                    // consumed only for GO.
                    setOnEditorActionListener { v, acao, _ ->
                        if (acao == EditorInfo.IME_ACTION_GO) { j.wv?.loadUrl(v.text.toString().trim()); v.clearFocus(); true } else false
                    }
                }
                j.url = url
                val wv = WebView(this)
                wv.settings.javaScriptEnabled = true
                wv.settings.domStorageEnabled = true
                j.wv = wv
                wv.webViewClient = WvPageClient(j, this)
                wv.webChromeClient = TituloChromeClient(j)
                // The shot starts hidden. preencher shows it while a hub address loads, and only
                // if a print exists.
                j.shot = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_START; setBackgroundColor(Color.WHITE); visibility = View.GONE }
                corpo.addView(wv, FrameLayout.LayoutParams(-1, -1))
                // Added after the WebView, so the print draws on top of it.
                corpo.addView(j.shot, FrameLayout.LayoutParams(-1, -1))
                // The URL field goes in now, and the bar is inserted at index 0 later, so the
                // final order is bar, URL, body.
                card.addView(url)
            }
            "nota" -> {
                j.tituloTv?.setTextColor(Color.parseColor("#2B2B2B"))
                val et = EditText(this).apply {
                    gravity = Gravity.TOP; background = null; setTextColor(Color.parseColor("#2B2B2B"))
                }
                j.nota = et
                val ink = InkView(this)
                j.ink = ink
                // Every ink change posts the whole drawing, not a delta.
                ink.onMudou = {
                    Hub.post(this, "/ink", JSONObject().put("dev", wid()).put("page", selPage).put("wid", j.wid).put("ink", ink.toJson()))
                }
                et.addTextChangedListener(NotaTextWatcher(j, this, et))
                corpo.addView(et, FrameLayout.LayoutParams(-1, -1))
                // The ink layer sits above the text, so strokes cover the note.
                corpo.addView(ink, FrameLayout.LayoutParams(-1, -1))
                barra.addView(botao("✎") { ink.lapis = !ink.lapis; NotaLapisAction() }.apply { contentDescription = "lápis" })
                barra.addView(botao("⌫", NotaLimpaAction(ink)).apply { contentDescription = "limpar" })
            }
            else -> j.shot = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }.also {
                corpo.addView(it, FrameLayout.LayoutParams(-1, -1))
            }
        }
        // Inserted at index 0 with weight 1, so the title comes before the buttons and takes the
        // leftover width.
        barra.addView(j.tituloTv, 0, LinearLayout.LayoutParams(0, -2, 1f))
        card.addView(barra, 0)
        card.addView(corpo, LinearLayout.LayoutParams(-1, 0, 1f))
        j.card = card
        // Lugar na tela: três colunas de cartões, na ordem do hub.
        tela.addView(card, FrameLayout.LayoutParams(dp(LARG).toInt(), dp(ALT).toInt()).apply {
            // For example, i = 4 gives column 1 and row 1, so leftMargin = dp(16 + 316) = dp(332)
            // and topMargin = dp(16 + 396) = dp(412).
            leftMargin = dp(16 + (i % 3) * (LARG + 16)).toInt(); topMargin = dp(16 + (i / 3) * (ALT + 16)).toInt()
        })
        return j
    }

    /**
     * Copies hub fields into a card. A blank title or print leaves the current one in place, and a
     * print that fails to decode counts as absent.
     */
    private fun preencher(j: Janela, o: JSONObject) {
        j.cor = o.optString("cor")
        o.optString("titulo").takeIf { it.isNotBlank() }?.let { j.tituloTv?.text = it }
        val print = o.optString("print").takeIf { it.isNotBlank() }?.let {
            try { Base64.decode(it, Base64.DEFAULT).let { b -> BitmapFactory.decodeByteArray(b, 0, b.size) } } catch (_: Exception) { null }
        }
        if (print != null) { (j.shot as? ImageView)?.setImageBitmap(print); j.print = print }
        when (j.tipo) {
            "web" -> {
                val url = o.optString("url")
                // Comparing against urlHub means that repeated states with the same address do not
                // reload. bombear sets urlHub to the WebView's own address, so a local navigation
                // that is echoed back is not reloaded either.
                if (url.isNotBlank() && url != j.urlHub) {
                    j.urlHub = url
                    // If the WebView is already at this address, only urlHub changes.
                    if (url != j.wv?.url) {
                        j.carregando = true
                        j.shot?.visibility = if (print != null) View.VISIBLE else View.GONE
                        j.wv?.loadUrl(url)
                        // The field is not overwritten while the user is typing in it.
                        if (j.url?.hasFocus() != true) j.url?.setText(url)
                    }
                }
            }
            "nota" -> {
                if (j.cor.isNotBlank()) (j.card?.background as? GradientDrawable)?.setColor(Color.parseColor(j.cor))
                val t = o.optString("texto")
                // setText runs only when the text differs, so the cursor is not reset on every
                // state.
                if (j.nota?.text?.toString() != t) j.nota?.setText(t)
                j.ink?.setInk(o.optJSONArray("ink"))
            }
        }
    }

    fun opJanela(j: Janela, op: String) {
        Hub.post(this, "/op", JSONObject().put("dev", wid()).put("page", selPage).put("wid", j.wid).put("op", op))
    }

    /** Leva a janela ao centro da tela e a marca como focada. */
    fun focar(id: String) {
        val card = janelas[id]?.card ?: return
        foco = id
        val lp = card.layoutParams as FrameLayout.LayoutParams
        panX = raiz.width / 2f - (lp.leftMargin + lp.width / 2f) * scale
        panY = raiz.height / 2f - (lp.topMargin + lp.height / 2f) * scale
        applyTransform()
    }

    // ---- Bomba: miniaturas das janelas web para o hub ------------------------

    fun agendarBomba() {
        // Repeated calls within 1200 ms collapse into a single run.
        handler.removeCallbacks(bomba)
        handler.postDelayed(bomba, 1200)
    }

    private fun bombear() {
        // A janela focada vai primeiro; as outras na ordem do hub.
        for (j in janelas.values.filter { it.wv != null }.sortedWith(BombearComparator<Janela> { it.wid != foco })) {
            val wv = j.wv ?: continue
            // O corpo da janela: o WebView e, por cima, o print enquanto carrega.
            val corpo = wv.parent as View
            // Below 3 px, dividing by 3 would give a zero-sized bitmap, which createBitmap
            // rejects.
            if (corpo.width < 3 || corpo.height < 3) continue
            // For example, a 600 × 900 body gives a 200 × 300 bitmap; the canvas scale shrinks the
            // drawing to fit it.
            val bmp = Bitmap.createBitmap(corpo.width / 3, corpo.height / 3, Bitmap.Config.ARGB_8888)
            Canvas(bmp).apply { scale(1 / 3f, 1 / 3f); corpo.draw(this) }
            j.print = bmp
            // Recording the current address here means a hub state echoing it back will not reload
            // the page.
            j.urlHub = wv.url
            Hub.post(this, "/print", JSONObject().put("dev", wid()).put("page", selPage).put("wid", j.wid)
                .put("titulo", j.tituloTv?.text?.toString().orEmpty()).put("url", wv.url.orEmpty()).put("print", base64(bmp)))
        }
    }

    /**
     * PNG is lossless, so the quality value has no effect. NO_WRAP keeps the Base64 text on one
     * line inside the JSON.
     */
    private fun base64(bmp: Bitmap): String = ByteArrayOutputStream().use {
        bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
        Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP)
    }

    // ---- Central --------------------------------------------------------------

    fun abrirCentral() {
        // Page JSON objects are captured once, and the viewport callback resolves a chosen name
        // against this snapshot.
        val nomes = (0 until paginas.length()).map { paginas.getJSONObject(it) }
        central.abrir(Central.Opcoes(
            subtitulo = Pareamento.mostrar(Hub.base(this)),
            janelas = janelas.values.map { j ->
                Central.Cartao(j.wid, j.tituloTv?.text?.toString().orEmpty(), nota = j.nota?.text?.toString(),
                    cor = j.cor.ifBlank { null }.takeIf { j.nota != null }, print = j.print, ativa = j.wid == foco)
            },
            viewports = nomes.map { it.optString("nome") },
            viewportAtual = pagina(selPage)?.optString("nome").orEmpty(),
            aoAgir = ::agir,
            aoJanela = ::focar,
            aoFecharJanela = { id -> janelas[id]?.let { opJanela(it, "fechar") } },
            aoViewport = { nome ->
                selPage = nomes.firstOrNull { it.optString("nome") == nome }?.optString("id") ?: selPage
                janelas.values.forEach { tela.removeView(it.card); it.wv?.destroy() }
                janelas.clear()
                carregar()
            }
        ))
    }

    /**
     * A few ids are handled on the device. Any other id is forwarded to the hub as /acao on the
     * current page.
     */
    fun agir(id: String) {
        when (id) {
            "parear" -> Pareamento.mostrarQr(this)
            "hub" -> Pareamento.pedirLink(this) { reconectar() }
            "navegador-celular" -> startActivity(Intent(this, MainActivity::class.java))
            "foto" -> foto()
            else -> Hub.post(this, "/acao", JSONObject().put("dev", wid()).put("page", selPage).put("acao", id))
        }
    }

    // ---- Links de pareamento e avisos ------------------------------------------

    private fun tratar(i: Intent?) {
        // The link is parsed by Pareamento.doLink, and a non-null result is destructured into the
        // hub and the code.
        i?.dataString?.let(Pareamento::doLink)?.let { (hub, codigo) ->
            Pareamento.conectar(this, hub, codigo, pronto = TrataLinkCallback(this))
        }
        i?.getStringExtra(Avisos.EXTRA_PEDIDO)?.let { if (it in janelas) focar(it) else pedido = it }
    }

    // ---- Foto / scan ------------------------------------------------------------

    private fun foto() {
        // The same cache path is reused, so each photo overwrites the previous one.
        val arq = File(cacheDir, "fotos/foto.jpg").apply { parentFile?.mkdirs() }
        fotoArq = arq
        try {
            // The authority must match the app's FileProvider declaration. Any failure here,
            // including a missing camera app, shows a toast.
            camera.launch(FileProvider.getUriForFile(this, "$packageName.files", arq))
        } catch (_: Exception) {
            Toast.makeText(this, "sem app de câmera", Toast.LENGTH_SHORT).show()
        }
    }

    /** Foto em tela cheia com o quadro de quatro cantos; enviar endireita o quadro e manda ao hub. */
    @SuppressLint("ClickableViewAccessibility")
    fun montarImagem(arq: File) {
        // inSampleSize 2 halves each dimension. If decoding fails, no overlay is shown.
        val bmp = BitmapFactory.decodeFile(arq.path, BitmapFactory.Options().apply { inSampleSize = 2 }) ?: return
        // Being clickable stops touches from falling through to the canvas underneath.
        val ov = FrameLayout(this).apply { setBackgroundColor(Color.BLACK); isClickable = true }
        val img = ImageView(this).apply { setImageBitmap(bmp); scaleType = ImageView.ScaleType.FIT_CENTER }
        // Holds four corners as x,y pairs in overlay coordinates, in the order top-left,
        // top-right, bottom-right, bottom-left. The array is shared with the frame view and
        // changed in place.
        val pos = FloatArray(8)
        val quadro = ScanQuadroView(this, Color.parseColor(Tokens.ALCA), pos)
        ov.addView(img, FrameLayout.LayoutParams(-1, -1))
        ov.addView(quadro, FrameLayout.LayoutParams(-1, -1))
        val fechar = MontarImagemFechar { raiz.removeView(ov) }
        val barra = LinearLayout(this).apply { gravity = Gravity.END }
        barra.addView(botao("cancelar") { fechar() })
        barra.addView(botao("enviar") { enviarImagem(bmp, img, pos); fechar() })
        ov.addView(barra, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        // Cantos começam 10% para dentro da foto como aparece na tela.
        ov.post {
            val r = RectF(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat()).also { img.imageMatrix.mapRect(it) }
            val dx = r.width() / 10; val dy = r.height() / 10
            floatArrayOf(r.left + dx, r.top + dy, r.right - dx, r.top + dy, r.right - dx, r.bottom - dy, r.left + dx, r.bottom - dy)
                .copyInto(pos)
            quadro.invalidate()
        }
        // A value of -1 means no corner is grabbed.
        var canto = -1
        quadro.setOnTouchListener { _, ev ->
            if (ev.actionMasked == MotionEvent.ACTION_DOWN)
                // On touch-down the nearest corner is chosen, but only if it is within 48 dp;
                // otherwise -1.
                canto = (0 until 4).minByOrNull { hypot(pos[it * 2] - ev.x, pos[it * 2 + 1] - ev.y) }
                    ?.takeIf { hypot(pos[it * 2] - ev.x, pos[it * 2 + 1] - ev.y) < dp(48) } ?: -1
            if (canto >= 0 && ev.actionMasked == MotionEvent.ACTION_MOVE) {
                pos[canto * 2] = ev.x; pos[canto * 2 + 1] = ev.y; quadro.invalidate()
            }
            // The event is consumed only while a corner is held.
            canto >= 0
        }
        raiz.addView(ov, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Maps the screen corners back to photo pixels with the inverse imageMatrix. Each side of the
     * output is the longer of its two opposite edges; for example, a top of 800 and a bottom of
     * 760 give w = 800.
     */
    private fun enviarImagem(bmp: Bitmap, img: ImageView, pos: FloatArray) {
        // Cantos na tela → pixels da foto → retângulo do tamanho dos lados mais longos.
        val src = pos.copyOf()
        Matrix().also { img.imageMatrix.invert(it) }.mapPoints(src)
        fun lado(a: Int, b: Int) = hypot(src[a * 2] - src[b * 2], src[a * 2 + 1] - src[b * 2 + 1])
        // The minimum of 1 avoids a zero-sized bitmap when corners coincide.
        val w = maxOf(lado(0, 1), lado(3, 2)).toInt().coerceAtLeast(1)
        val h = maxOf(lado(0, 3), lado(1, 2)).toInt().coerceAtLeast(1)
        val m = Matrix()
        // Maps the four corners onto the rectangle's corners, a perspective transform that
        // straightens the page.
        m.setPolyToPoly(src, 0, floatArrayOf(0f, 0f, w.toFloat(), 0f, w.toFloat(), h.toFloat(), 0f, h.toFloat()), 0, 4)
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(bmp, m, Paint(Paint.FILTER_BITMAP_FLAG))
        Hub.post(this, "/imagem", JSONObject().put("dev", wid()).put("page", selPage).put("print", base64(out)))
    }

    companion object {
        /**
         * Card width and height in dp. Both the canvas size and the grid positions are derived
         * from them.
         */
        private const val LARG = 300
        private const val ALT = 380
    }
}
