/*
 * Posts tray notifications built from JSON notices, and a tap reopens ViewportsActivity with the
 * notice's pedido as an extra when there is one. On Android 13+, pedirPermissao should run from an
 * activity first: without the grant, mostrar catches the SecurityException and nothing appears.
 */
package com.zalnevio.browser

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONObject

/**
 * Avisos do Zalnevio: notificações da bandeja com link para o pedido que as gerou.
 */
object Avisos {
    /** Extra do Intent com o pedido desta notificação. */
    const val EXTRA_PEDIDO = "zalnevio_pedido"

    /**
     * This one channel id is shared by createNotificationChannel and Notification.Builder, so both
     * must keep using the same value.
     */
    private const val CANAL = "avisos"

    /** Android 13+ pede permissão de notificação; sem ela a bandeja fica muda sem erro. */
    fun pedirPermissao(activity: Activity) {
        if (Build.VERSION.SDK_INT >= 33 &&
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 91)
        }
    }

    /** Notifica um aviso. `pedido` (quando existe) vai no Intent aberto ao toque. */
    fun mostrar(ctx: Context, aviso: JSONObject) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This runs for every notice. Creating a channel that already exists only updates its
        // name, so no separate setup call is needed.
        nm.createNotificationChannel(
            NotificationChannel(CANAL, "Avisos do Zalnevio", NotificationManager.IMPORTANCE_DEFAULT)
        )

        // A blank value, or the text "null" that optString returns for a JSON null, counts as
        // having no pedido.
        val pedido = aviso.optString("pedido").takeIf { it.isNotBlank() && it != "null" }
        val intent = Intent(ctx, ViewportsActivity::class.java).apply {
            // If the activity is already on top, it is reused and receives the intent instead of a
            // new copy being stacked.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (pedido != null) putExtra(EXTRA_PEDIDO, pedido)
        }
        // The same number is both the PendingIntent request code and the notification id. A
        // repeated pedido replaces its earlier notification and, through FLAG_UPDATE_CURRENT, its
        // extras, while different pedidos keep separate intents.
        val id = (pedido ?: aviso.optString("id")).hashCode()
        val pi = PendingIntent.getActivity(
            ctx, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val titulo = aviso.optString("titulo").ifBlank { "Zalnevio" }
        val texto = aviso.optString("texto")
        // BigTextStyle shows the full text when the notification is expanded, not just the
        // one-line summary.
        val notif = Notification.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_worker)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setStyle(Notification.BigTextStyle().bigText(texto))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        try {
            nm.notify(id, notif)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS negada pelo usuário: a notificação é opcional
        }
    }
}
