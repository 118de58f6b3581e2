/*
 * Moves the window's WebView back when it can; the activity is told "back" either way.
 */
package com.zalnevio.browser

internal class BarraSiteVoltar(
    private val j: ViewportsActivity.Janela,
    private val activity: ViewportsActivity,
) : () -> Unit {
    override fun invoke() {
        if (j.wv?.canGoBack() == true) j.wv?.goBack()
        activity.opJanela(j, "back")
    }
}
