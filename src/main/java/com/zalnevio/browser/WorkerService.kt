package com.zalnevio.browser

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import org.json.JSONObject

/**
 * Worker da frota: em primeiro plano, abre a ponte do DevTools ([CdpRelay]) e, a cada
 * "push_iv" ms, conta ao hub a página da aba (`POST /worker`) e executa os comandos que ele
 * devolve na [MainActivity] viva.
 */
class WorkerService : Service() {
    @Volatile private var vivo = false
    private var laco: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CANAL, "Worker da frota", NotificationManager.IMPORTANCE_LOW))
        val notif = Notification.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_worker)
            .setContentTitle("Zalnevio na frota")
            .setContentText("Worker ativo: o hub comanda a aba do navegador.")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(1, notif)
        val prefs = getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
        // Mesma porta: a ponte segue; porta nova: recria.
        try { CdpRelay.start(prefs.getInt("cdp_port", CdpRelay.DEFAULT_PORT)) } catch (_: Exception) {}
        if (laco?.isAlive != true) {
            vivo = true
            laco = Thread {
                while (vivo) {
                    // wid e intervalo relidos a cada volta: configuração nova vale no próximo push.
                    try { empurrar() } catch (_: Exception) {} // hub fora: só esta volta se perde
                    try { Thread.sleep(prefs.getInt("push_iv", 5000).toLong()) } catch (_: InterruptedException) { break }
                }
            }.apply { isDaemon = true; name = "zalnevio-worker"; start() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        vivo = false
        laco?.interrupt()
        CdpRelay.stop()
        super.onDestroy()
    }

    private fun empurrar() {
        val wid = getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).getString("wid", "").orEmpty()
        val resposta = JSONObject(Hub.postSync(this, "/worker", JSONObject()
            .put("wid", wid).put("titulo", TabState.title).put("url", TabState.url)
            .put("cdp", JSONObject().put("porta", CdpRelay.port()).put("chave", CdpRelay.chave))))
        val cmds = resposta.optJSONArray("cmds") ?: return
        for (i in 0 until cmds.length()) {
            val c = cmds.getJSONObject(i)
            // Sem navegador aberto o comando é pulado.
            val act = MainActivity.instance ?: continue
            when (c.optString("op")) {
                "navigate" -> act.navigate(c.optString("url"))
                "back" -> act.goBack()
                "forward" -> act.goForward()
                "reload" -> act.reload()
                "home" -> act.goHome()
                "eval" -> act.evalJs(c.optString("js")) { r ->
                    Hub.post(this, "/worker/resultado", JSONObject().put("wid", wid).put("id", c.optString("id")).put("resultado", r))
                }
            }
        }
    }

    companion object {
        private const val CANAL = "worker"
    }
}
