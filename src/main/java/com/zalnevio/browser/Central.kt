/*
 * Builds a full-screen overlay on the given FrameLayout. It shows the open windows of the current
 * viewport as cards, an optional viewport switcher, and grids of action tiles split into labelled
 * groups. abrir draws it at once from the built-in group list, then fetches groups from the hub on
 * a background thread and rebuilds on the UI thread if the answer differs. Taps on a viewport
 * chip, a window card or an action tile call fechar before passing an id to one of the Opcoes
 * callbacks, so the caller decides what each id means. The only mutable state is tela, which
 * aberta, fechar and the hub refresh all check.
 */
package com.zalnevio.browser

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zalnevio.comum.Tokens
import org.json.JSONArray
import org.json.JSONObject

/**
 * CENTRAL nativo do app. Tela cheia com as JANELAS abertas (como cartões com
 * print ou nota) e os GRUPOS de ações (Criar / Apps / Aparelhos / Sistema).
 * Cada card tem "✕" pra fechar a janela.
 *
 * A lista de ações/grupos vem do HUB (/central). Se a rede falhar, fica a
 * lista mínima local.
 */
class Central(private val act: Activity, private val raiz: FrameLayout) {

    /** Um card de janela aberta: id + título + (nota colorida | print). */
    class Cartao(
        val id: String,
        val titulo: String,
        val nota: String? = null,     // texto da nota (card = bloco de notas)
        val cor: String? = null,      // cor de fundo do card
        val print: Bitmap? = null,    // miniatura
        val ativa: Boolean = false
    )

    /**
     * Screen density, used by dp to turn dp values into pixels; dp truncates, so dp(14) at density
     * 2.75 gives 38 pixels, not 38.5.
     */
    private val dens = act.resources.displayMetrics.density
    private fun dp(v: Int) = (v * dens).toInt()
    /**
     * Overlay currently attached to raiz, or null when closed; set only at the end of montar and
     * cleared by fechar and by the hub refresh.
     */
    private var tela: FrameLayout? = null

    fun aberta() = tela != null

    /**
     * tela is cleared before the fade-out starts, so aberta turns false at once and a pending hub
     * refresh no longer matches this overlay; the view leaves raiz only when the 130 ms animation
     * ends.
     */
    fun fechar() {
        val t = tela ?: return
        tela = null
        t.animate().alpha(0f).scaleX(1.03f).scaleY(1.03f).setDuration(130).withEndAction {
            raiz.removeView(t)
        }.start()
    }

    /** Opções da central: janelas, viewports e os callbacks de cada ação. */
    class Opcoes(
        val subtitulo: String,
        val janelas: List<Cartao>,
        val viewports: List<String>,
        val viewportAtual: String,
        val aoAgir: (String) -> Unit,           // id da ação ("nota")
        val aoJanela: (String) -> Unit,         // foca a janela pelo id
        val aoFecharJanela: (String) -> Unit,   // fecha a janela pelo id
        val aoViewport: (String) -> Unit        // troca o viewport ativo
    )

    /**
     * GRUPOS_LOCAL is shown on every open and is also the baseline that decides whether the hub
     * answer is worth a rebuild.
     */
    companion object {
        // fallback mínimo (usado enquanto o hub não responde)
        private val GRUPOS_LOCAL: JSONArray = JSONArray(
            """[
            {"id":"criar","nome":"Criar","acoes":[
              {"id":"navegador","nome":"Nova janela","icone":"◰","cor":"#1e6dff"},
              {"id":"nota","nome":"Nova nota","icone":"✎","cor":"#d9a400"},
              {"id":"terminal","nome":"Terminal","icone":"❯_","cor":"#2b3a55"},
              {"id":"foto","nome":"Foto / scan","icone":"◉","cor":"#8e44ad"},
              {"id":"nativo","nome":"Janela nativa","icone":"▣","cor":"#16768a"}]},
            {"id":"apps","nome":"Apps","acoes":[
              {"id":"aplicacoes","nome":"Aplicações","icone":"▦","cor":"#0a84ff"},
              {"id":"tarefas","nome":"Tarefas","icone":"≡","cor":"#3c4b66"},
              {"id":"ajustes","nome":"Configurações","icone":"⚙","cor":"#56607a"},
              {"id":"navegador-celular","nome":"Navegador do celular","icone":"◎","cor":"#1e6dff"}]},
            {"id":"aparelhos","nome":"Aparelhos","acoes":[
              {"id":"parear","nome":"Parear dispositivo","icone":"⇄","cor":"#0fa3b1"},
              {"id":"hub","nome":"Conectar a um hub","icone":"⌂","cor":"#1d6f5f"}]},
            {"id":"sistema","nome":"Sistema","acoes":[
              {"id":"debug","nome":"Debug xy","icone":"⌖","cor":"#444c5e"}]}
            ]"""
        )
    }

    fun abrir(o: Opcoes) {
        // Calling abrir while open acts as a toggle: it closes the overlay and does not reopen it
        // with the new options.
        if (aberta()) { fechar(); return }
        // Abre imediato com a lista local; depois atualiza do hub —
        // sem tela branca esperando a rede.
        montar(o, GRUPOS_LOCAL)
        // Remembers which overlay this call built, so the refresh below can tell whether it is
        // still the one on screen.
        val atual = tela
        // Any exception from the hub request or the JSON parsing yields null, which leaves the
        // local list in place.
        Thread {
            val grupos = try {
                val j = JSONObject(Hub.get(act, "/central?aparelho=android"))
                j.optJSONArray("grupos")
            } catch (e: Exception) { null }
            // Rebuilds only when the hub returned a non-empty list whose serialized text differs
            // from the local list's text.
            if (grupos != null && grupos.length() > 0 &&
                grupos.toString() != GRUPOS_LOCAL.toString()) {
                act.runOnUiThread {
                    // Checked on the UI thread: if the user closed the overlay or a new one
                    // replaced it meanwhile, tela no longer equals atual and the hub result is
                    // dropped.
                    if (tela === atual && atual != null) {
                        raiz.removeView(atual); tela = null
                        // Rebuilt without the entry animation, so the overlay swaps in place
                        // instead of fading in a second time.
                        montar(o, grupos, false)
                    }
                }
            }
        }.start()
    }

    /**
     * Builds the whole view tree for one set of options and groups, attaches it to raiz and
     * records it in tela; it never removes an earlier overlay, so abrir closes or removes the old
     * one first.
     */
    private fun montar(o: Opcoes, grupos: JSONArray, animar: Boolean = true) {
        val ov = FrameLayout(act).apply {
            setBackgroundColor(Color.parseColor("#E6080A10"))
            // The clickable overlay consumes taps so they never reach the views below it.
            isClickable = true
            setOnClickListener { fechar() }
        }
        // isFillViewport stretches the column to full height when content is short, so the
        // column's own click listener also covers the empty area below.
        val scroll = ScrollView(act).apply { isFillViewport = true }
        val col = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(22), dp(18), dp(30))
            // The scroll view takes every touch over the overlay, so empty space closes it here.
            setOnClickListener { fechar() }
        }
        scroll.addView(col)
        ov.addView(scroll, FrameLayout.LayoutParams(-1, -1))

        // cabeçalho
        val head = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val logo = View(act).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(dp(4), Color.parseColor("#3fa9ff"))
            }
        }
        head.addView(logo, LinearLayout.LayoutParams(dp(28), dp(28)))
        val tit = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), 0, 0, 0)
        }
        tit.addView(texto("Zalnevio", 20f, "#E6EBF7", bold = true))
        // A blank subtitle adds no second line to the header.
        if (o.subtitulo.isNotBlank()) tit.addView(texto(o.subtitulo, 12f, Tokens.DIM))
        head.addView(tit)
        col.addView(head)

        // ── seletor de VIEWPORTS ──
        if (o.viewports.size > 1) {
            val vrow = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, dp(12), 0, 0)
            }
            for (vp in o.viewports) {
                // Only the chip equal to viewportAtual is drawn filled; the others get a
                // translucent fill and a thin border.
                val ativo = vp == o.viewportAtual
                vrow.addView(texto(vp, 12f, if (ativo) "#FFFFFF" else Tokens.TXT).apply {
                    setPadding(dp(12), dp(5), dp(12), dp(5))
                    background = GradientDrawable().apply {
                        cornerRadius = dp(99).toFloat()
                        if (ativo) setColor(Color.parseColor(Tokens.ACC2))
                        else { setColor(Color.parseColor("#B3141926")); setStroke(dp(1), Color.parseColor("#33405E")) }
                    }
                    // Closes first, then reports the chosen viewport; the chip for the current
                    // viewport fires the callback too.
                    setOnClickListener { fechar(); o.aoViewport(vp) }
                }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(6) })
            }
            col.addView(HorizontalScrollView(act).apply {
                isHorizontalScrollBarEnabled = false
                addView(vrow)
            })
        }

        // ── JANELAS (deste viewport) como CARDS com print + botão fechar ──
        col.addView(rotulo("Janelas abertas"))
        // Windows appear in list order in one horizontal row of 170 dp cards.
        if (o.janelas.isEmpty()) {
            col.addView(texto("Nenhuma janela neste viewport.", 13f, Tokens.DIM).apply {
                setPadding(0, 0, 0, dp(12))
            })
        } else {
            val fila = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, dp(6), 0, dp(12))
            }
            for (jan in o.janelas) {
                fila.addView(janelaCard(jan, o),
                    LinearLayout.LayoutParams(dp(170), -2).apply { rightMargin = dp(14) })
            }
            col.addView(HorizontalScrollView(act).apply {
                isHorizontalScrollBarEnabled = false
                clipToPadding = false
                addView(fila)
            })
        }

        // ── GRUPOS de ações (do hub ou locais) ──
        // Colunas se adaptam à largura da tela.
        val telaLarg = act.resources.displayMetrics.widthPixels / dens
        // Columns come from the screen width in dp minus the 36 dp side padding, one per 84 dp,
        // kept between 3 and 8: a 360 dp screen gives 324/84 = 3.86, so 3 columns; a 1000 dp
        // screen gives 11 before the limit, so 8.
        val cols = (((telaLarg - 36) / 84).toInt()).coerceIn(3, 8)

        for (gi in 0 until grupos.length()) {
            val g = grupos.getJSONObject(gi)
            // Groups with a missing or empty action list get neither a label nor a grid.
            val acoes = g.optJSONArray("acoes") ?: continue
            if (acoes.length() == 0) continue
            col.addView(rotulo(g.optString("nome")))
            val grade = GridLayout(act).apply { columnCount = cols }
            for (ai in 0 until acoes.length()) {
                val a = acoes.getJSONObject(ai)
                grade.addView(acao(a, o), GridLayout.LayoutParams().apply {
                    // Width 0 with column weight 1 makes all columns share the row equally, so
                    // tiles line up whatever their label length.
                    width = 0
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    setMargins(0, dp(6), 0, dp(10))
                })
            }
            col.addView(grade, LinearLayout.LayoutParams(-1, -2))
        }

        // tela is set only after the tree is attached, so aberta stays false while montar is still
        // building.
        raiz.addView(ov, FrameLayout.LayoutParams(-1, -1))
        tela = ov
        // Entry starts slightly enlarged and transparent, the reverse of the exit animation in
        // fechar.
        if (animar) {
            ov.alpha = 0f; ov.scaleX = 1.04f; ov.scaleY = 1.04f
            ov.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(160).start()
        }
    }

    /**
     * cor must be a string Color.parseColor accepts, since every text colour here goes through it.
     */
    private fun texto(s: String, sp: Float, cor: String, bold: Boolean = false) =
        TextView(act).apply {
            text = s; textSize = sp; setTextColor(Color.parseColor(cor))
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    /** rótulo de grupo: uppercase, letter-spacing, muted. */
    private fun rotulo(s: String) = texto(s.uppercase(), 12f, Tokens.DIM, bold = true).apply {
        setLetterSpacing(0.10f)
        setPadding(0, dp(18), 0, dp(6))
    }

    /** clip arredondado simples. */
    private fun arredondar(v: View, raio: Float) {
        // The outline reads the view's size each time it is queried, so the rounded clip follows
        // later layout instead of a size fixed when arredondar runs.
        v.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, raio)
            }
        }
        // Without clipToOutline a screenshot bitmap or note text would draw over the rounded
        // corners.
        v.clipToOutline = true
    }

    /** Card de janela aberta: print (preview) + título + fechar (✕). */
    private fun janelaCard(j: Cartao, o: Opcoes): View {
        val card = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        val fundo = FrameLayout(act)
        val bg = GradientDrawable().apply {
            cornerRadius = dp(14).toFloat()
            // The background uses the window's own colour when given; the active window gets a 2
            // dp accent border, the others a 1 dp neutral one.
            setColor(Color.parseColor(j.cor ?: "#151B29"))
            setStroke(dp(if (j.ativa) 2 else 1),
                Color.parseColor(if (j.ativa) Tokens.ACC else "#2A3550"))
        }
        fundo.background = bg
        fundo.elevation = dp(6).toFloat()
        arredondar(fundo, dp(14).toFloat())
        // Preview precedence: note text first, then screenshot, and only when neither exists the
        // title's first letter.
        if (j.nota != null) {
            fundo.addView(texto(j.nota, 12f, "#2B2B2B").apply {
                setPadding(dp(12), dp(10), dp(12), dp(10))
            }, FrameLayout.LayoutParams(-1, -1))
        } else if (j.print != null) {
            fundo.addView(ImageView(act).apply {
                setImageBitmap(j.print)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }, FrameLayout.LayoutParams(-1, -1))
        } else {
            // trim before take(1) skips leading spaces, so "  mapa" shows "M"; a blank title shows
            // "?".
            val ini = j.titulo.trim().take(1).uppercase().ifBlank { "?" }
            fundo.addView(texto(ini, 40f, Tokens.ACC, bold = true).apply {
                gravity = Gravity.CENTER
            }, FrameLayout.LayoutParams(-1, -1))
        }
        // botão fechar (canto superior direito) — fecha ESTA janela
        val btnFechar = texto("✕", 12f, "#E6EBF7").apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#CC2A3245"))
            }
            // Closing a window keeps the central open: it reports the id and removes only this
            // card from its row. An emptied row stays empty; the "no windows" message appears only
            // on the next open.
            setOnClickListener {
                o.aoFecharJanela(j.id)
                (card.parent as? ViewGroup)?.removeView(card)
            }
        }
        fundo.addView(btnFechar, FrameLayout.LayoutParams(dp(24), dp(24),
            Gravity.END or Gravity.TOP).apply { setMargins(0, dp(6), dp(6), 0) })
        card.addView(fundo, LinearLayout.LayoutParams(-1, dp(112)))
        card.addView(texto(j.titulo, 13f, "#E6EBF7").apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(7), 0, 0)
        })
        // A tap elsewhere on the card closes the central and focuses that window.
        card.setOnClickListener { fechar(); o.aoJanela(j.id) }
        return card
    }

    /** Ação: azulejo arredondado com gradiente + ícone branco + legenda. */
    private fun acao(a: JSONObject, o: Opcoes): View {
        // A missing "cor" falls back to a default; the gradient's darker end multiplies each RGB
        // channel by 0.62 and truncates, so a channel of 200 becomes 124, and Color.rgb makes it
        // fully opaque.
        val cor = Color.parseColor(a.optString("cor", "#444C5E"))
        val cor2 = Color.rgb(
            (Color.red(cor) * 0.62).toInt(),
            (Color.green(cor) * 0.62).toInt(),
            (Color.blue(cor) * 0.62).toInt()
        )
        val cel = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val icone = texto(a.optString("icone"), 24f, "#FFFFFF").apply {
            gravity = Gravity.CENTER
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(cor, cor2)).apply {
                cornerRadius = dp(16).toFloat()
            }
            elevation = dp(5).toFloat()
        }
        cel.addView(icone, LinearLayout.LayoutParams(dp(56), dp(56)))
        cel.addView(texto(a.optString("nome"), 12f, "#D9E0EF").apply {
            gravity = Gravity.CENTER
            setPadding(dp(2), dp(7), dp(2), 0)
        }, LinearLayout.LayoutParams(-1, -2))
        // The press animation and the closing run together; the tile shrinks to 94% for 70 ms and
        // is reset to full size while the overlay fades.
        cel.setOnClickListener {
            cel.animate().scaleX(0.94f).scaleY(0.94f).setDuration(70).withEndAction {
                cel.scaleX = 1f; cel.scaleY = 1f
            }.start()
            fechar()                                  // fecha a central e executa a ação
            o.aoAgir(a.optString("id"))
        }
        return cel
    }
}
