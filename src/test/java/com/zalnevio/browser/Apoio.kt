package com.zalnevio.browser

import android.content.Context
import android.os.Looper
import android.view.MenuItem
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import androidx.appcompat.widget.PopupMenu
import org.robolectric.RuntimeEnvironment
import hub.HubSubstituto
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Apoio dos testes: o hub substituto nesta máquina, o menu da tela e a espera pelas threads. */
object Apoio {
    val ctx: Context get() = RuntimeEnvironment.getApplication()

    fun prefs() = ctx.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)

    /** Sobe o substituto numa porta livre e grava o hub nas preferências, como o pareamento. */
    fun hub(): HubSubstituto = HubSubstituto(0, null).iniciar().also {
        prefs().edit().putString("hub", "http://127.0.0.1:${it.porta}").commit()
    }

    /** O outro lado do hub (um desktop, quem comanda a frota) posta no substituto. */
    fun fora(hub: HubSubstituto, caminho: String, corpo: String): JSONObject {
        val c = URL("http://127.0.0.1:${hub.porta}$caminho").openConnection() as HttpURLConnection
        c.doOutput = true
        c.outputStream.use { it.write(corpo.toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /** Roda o looper principal, com o relógio andando, até [cond] valer (threads de rede postam nele). */
    fun esperar(ms: Long = 8000, cond: () -> Boolean) {
        val fim = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
            if (cond()) return
            check(System.currentTimeMillis() < fim) { "condição não chegou em $ms ms" }
            Thread.sleep(30)
        }
    }

    /** Escolhe um item do menu principal como o PopupMenu da tela o entrega. */
    fun menu(act: MainActivity, id: Int): MenuItem {
        val popup = PopupMenu(act, act.findViewById(R.id.menu_btn))
        popup.menuInflater.inflate(R.menu.main_menu, popup.menu)
        val item = popup.menu.findItem(id)
        MainActivity::class.java.getDeclaredMethod("onMenuItem", MenuItem::class.java)
            .apply { isAccessible = true }.invoke(act, item)
        shadowOf(Looper.getMainLooper()).idle()
        return item
    }
}
