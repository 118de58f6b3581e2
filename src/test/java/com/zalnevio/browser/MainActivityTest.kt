package com.zalnevio.browser

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun abreNaPaginaInicial() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val wv = act.findViewById<android.webkit.WebView>(R.id.web_view)
        assertEquals("file:///android_asset/home.html", wv.url)
        shadowOf(wv).webViewClient.onPageFinished(wv, wv.url)
        assertEquals("zalnevio://home", act.findViewById<EditText>(R.id.url_bar).text.toString())
    }
}
