/*
 * Moves the window's WebView forward when it can; the activity is told "forward" either way.
 */
package com.zalnevio.browser

internal class BarraSiteAvancar(
    private val j: ViewportsActivity.Janela,
    private val activity: ViewportsActivity,
) : () -> Unit {
    override fun invoke() {
        if (j.wv?.canGoForward() == true) j.wv?.goForward()
        activity.opJanela(j, "forward")
    }
}
