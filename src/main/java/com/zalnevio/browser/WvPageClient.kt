/*
 * When the window's own WebView finishes loading, clears its loading flag, hides j.shot and calls
 * agendarBomba.
 */
package com.zalnevio.browser

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

internal class WvPageClient(
    private val j: ViewportsActivity.Janela,
    private val activity: ViewportsActivity,
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        if (j.wv !== view) return
        j.carregando = false; j.shot?.visibility = View.GONE
        // The address field is left alone while it has focus, or when the URL is about:blank.
        if (url != null && url != "about:blank" && j.url?.hasFocus() != true) j.url?.setText(url)
        activity.agendarBomba()
    }
}
