package com.zalnevio.browser

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Partida do app no seu hospedeiro (Robolectric), só a pedido — fica fora de `mvn test`:
 *   mvn -B test -Dtest=Iniciar [-Dhub=http://127.0.0.1:7334] [-Dtela=viewports] [-Durl=texto]
 *       [-Dmenu=action_find] [-Dcompartilhar=texto] [-Dlink=http://…/pair?c=…] [-Dpedido=j1]
 *       [-Dwid=w1] [-Dsegundos=4] [-Dsaida=target/tela.png]
 * Abre a atividade da tela pedida como o sistema a abre, roda o looper principal, mostra o que a
 * tela mostra (barra de URL, título, diálogo, toasts) e grava um PNG dela.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp-xhdpi")
class Iniciar {
    private fun p(nome: String): String? = System.getProperty(nome)?.takeIf { it.isNotBlank() }

    @Test fun iniciar() {
        p("hub")?.let { Apoio.prefs().edit().putString("hub", it).putString("atualizacoes", "$it/downloads/zalnevio").commit() }
        p("wid")?.let { Apoio.prefs().edit().putString("wid", it).putInt("push_iv", 1000).commit() }
        val cls: Class<out Activity> = if (p("tela") == "viewports" || p("link") != null || p("pedido") != null)
            ViewportsActivity::class.java else MainActivity::class.java
        val intent = Intent(Apoio.ctx, cls)
        p("compartilhar")?.let { intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it) }
        p("link")?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        p("pedido")?.let { intent.putExtra(Avisos.EXTRA_PEDIDO, it) }
        val act = Robolectric.buildActivity(cls, intent).setup().visible().get()
        val segundos = p("segundos")?.toInt() ?: 4
        val wv = act.findViewById<WebView?>(R.id.web_view)
        // O WebView do hospedeiro não carrega páginas: o fim de carga é avisado à mão.
        fun carregou() = wv?.let { shadowOf(it).webViewClient.onPageFinished(it, it.url) }
        p("url")?.let { act.findViewById<EditText>(R.id.url_bar).apply { setText(it); onEditorAction(EditorInfo.IME_ACTION_GO) } }
        p("menu")?.let { Apoio.menu(act as MainActivity, R.id::class.java.getField(it).getInt(null)) }
        val fim = System.currentTimeMillis() + segundos * 1000L
        while (System.currentTimeMillis() < fim) {
            // O hospedeiro só anota o serviço pedido: a partida o sobe como o sistema subiria.
            shadowOf(act.application).nextStartedService?.let { Robolectric.buildService(WorkerService::class.java, it).create().startCommand(0, 1) }
            carregou(); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100)
        }

        println("== tela: ${cls.simpleName}")
        wv?.let { println("url da aba: ${it.url}") }
        act.findViewById<EditText?>(R.id.url_bar)?.let { println("barra de URL: ${it.text}") }
        println("título: ${TabState.title}")
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            println("diálogo: ${shadowOf(it).title} — ${shadowOf(it).message}")
        }
        if (ShadowToast.shownToastCount() > 0) println("toasts: ${ShadowToast.shownToastCount()}, o último: ${ShadowToast.getTextOfLatestToast()}")
        val raiz = act.window.decorView
        val bmp = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(bmp))
        val saida = File(p("saida") ?: "target/tela.png")
        saida.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("tela gravada em ${saida.absolutePath}")
    }
}
