/*
 * Turns pinch gestures into zoom on the activity, keeping the point under the fingers fixed on
 * screen.
 */
package com.zalnevio.browser

import android.view.ScaleGestureDetector

class ScaleListener(
    private val activity: ViewportsActivity,
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(d: ScaleGestureDetector): Boolean {
        val ns = (activity.scale * d.scaleFactor).coerceIn(0.15f, 4.0f)
        // For example, going from scale 1 to 2 with the focus at 100 and the pan at 0 gives a pan
        // of 100 - 100 * 2 = -100.
        activity.panX = d.focusX - (d.focusX - activity.panX) * (ns / activity.scale)
        activity.panY = d.focusY - (d.focusY - activity.panY) * (ns / activity.scale)
        activity.scale = ns; activity.applyTransform(); return true
    }
}
