/*
 * Copies non-blank page titles into the window's title view, ignoring callbacks from any WebView
 * other than j.wv.
 */
package com.zalnevio.browser

import android.webkit.WebChromeClient
import android.webkit.WebView

class TituloChromeClient(
    private val j: ViewportsActivity.Janela,
) : WebChromeClient() {
    override fun onReceivedTitle(view: WebView?, title: String?) {
        if (j.wv !== view) return
        if (!title.isNullOrBlank()) j.tituloTv?.text = title
    }
}
