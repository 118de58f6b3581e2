package com.zalnevio.browser

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

// Contorno do enquadramento: liga os quatro cantos guardados em pos (x, y alternados).
class ScanQuadroView(
    activity: ViewportsActivity,
    color: Int,
    private val pos: FloatArray,
) : View(activity) {
    val p = Paint().apply {
        this.color = color; strokeWidth = activity.dp(2); style = Paint.Style.STROKE; isAntiAlias = true
    }
    override fun onDraw(c: Canvas) {
        for (i in 0 until 4) {
            val a = i * 2; val b = ((i + 1) % 4) * 2
            c.drawLine(pos[a], pos[a + 1], pos[b], pos[b + 1], p)
        }
    }
}
