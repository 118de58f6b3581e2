package com.zalnevio.browser

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Camada de anotação transparente sobre a página. Captura toques de caneta
 * (ou de dedo, com `lapis` ligado) e desenha traços `{p:[x,y,x,y…], cor, larg}`
 * em coordenadas de tela divididas pela densidade.
 *
 * A caneta é reconhecida por `toolType` (stylus ou borracha), não por botão.
 * Dedo sem `lapis` passa para a página.
 */
class InkView(ctx: Context) : View(ctx) {
    private val dens = resources.displayMetrics.density

    /** Traço: cor, largura e pontos x,y intercalados (coordenadas divididas pela densidade). */
    class Traco(val cor: String, val larg: Float, val p: MutableList<Float>)

    private val tracos = mutableListOf<Traco>()
    private var atual: Traco? = null

    var lapis = false        // modo lápis: dedo também desenha
    var onMudou: (() -> Unit)? = null  // traço terminou ou traços foram apagados

    val desenhando get() = atual != null

    private val tinta = Paint().apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND; isAntiAlias = true
    }

    fun limpar() { tracos.clear(); atual = null; invalidate(); onMudou?.invoke() }

    /** Substitui os traços. Traço em curso manda — não atropelar o gesto. */
    fun setInk(arr: JSONArray?) {
        if (atual != null) return
        tracos.clear()
        for (i in 0 until (arr?.length() ?: 0)) {
            val o = arr!!.optJSONObject(i) ?: continue
            val pj = o.optJSONArray("p") ?: continue
            val p = MutableList(pj.length()) { pj.optDouble(it, 0.0).toFloat() }
            tracos.add(Traco(o.optString("cor", ""), o.optDouble("larg", 3.0).toFloat(), p))
        }
        invalidate()
    }

    /** Traços em JSON, com as coordenadas arredondadas. */
    @Throws(JSONException::class)
    fun toJson(): JSONArray {
        val arr = JSONArray()
        for (t in tracos) {
            val pj = JSONArray(); for (v in t.p) pj.put(Math.round(v))
            arr.put(JSONObject().put("cor", t.cor).put("larg", t.larg).put("p", pj))
        }
        return arr
    }

    override fun onDraw(c: Canvas) {
        c.save(); c.scale(dens, dens)   // pontos → px; o resto em coordenada de página
        for (t in tracos) {
            if (t.p.size < 2) continue
            tinta.color = try { Color.parseColor(t.cor) } catch (e: Exception) { Color.DKGRAY }
            tinta.strokeWidth = t.larg
            if (t.p.size == 2) { c.drawPoint(t.p[0], t.p[1], tinta); continue } // ponto só
            val path = Path(); path.moveTo(t.p[0], t.p[1])
            var i = 2; while (i + 1 < t.p.size) { path.lineTo(t.p[i], t.p[i + 1]); i += 2 }
            c.drawPath(path, tinta)
        }
        c.restore()
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val stylus = ev.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS
        val eraser = ev.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER
        val pen = lapis || stylus || eraser
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && !pen) return false  // dedo página abaixo

        val x = ev.x / dens; val y = ev.y / dens   // ponto → coordenada de página
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Gesto de tinta não vira scroll/seleção da página.
                parent?.requestDisallowInterceptTouchEvent(true)
                if (eraser) { apagarPerto(x, y); return true }
                val novo = Traco("", 3f, mutableListOf(x, y))
                tracos.add(novo); atual = novo
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                if (eraser) { apagarPerto(x, y); return true }  // borracha não traça
                val t = atual ?: return true
                // Histórico amostrado: traço de cursor rápido é rasgo, não curva.
                for (h in 0 until ev.historySize)
                    somar(t, ev.getHistoricalX(h) / dens, ev.getHistoricalY(h) / dens)
                somar(t, x, y)
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (eraser) { onMudou?.invoke(); return true }
                if (atual != null) { atual = null; onMudou?.invoke() }
            }
        }
        return true
    }

    /** Descarta pontos a menos de 1,5 (soma das distâncias em x e y) do anterior. */
    private fun somar(t: Traco, x: Float, y: Float) {
        val n = t.p.size
        if (abs(x - t.p[n - 2]) + abs(y - t.p[n - 1]) < 1.5f) return
        t.p.add(x); t.p.add(y)
    }

    /** Borracha: apaga os traços com algum ponto a menos de 12 do toque, em x e em y. */
    private fun apagarPerto(x: Float, y: Float) {
        val antes = tracos.size
        tracos.removeAll { t ->
            var i = 0; while (i + 1 < t.p.size) {
                if (abs(t.p[i] - x) < 12f && abs(t.p[i + 1] - y) < 12f) return@removeAll true
                i += 2
            }; false
        }
        if (tracos.size != antes) invalidate()
    }
}
