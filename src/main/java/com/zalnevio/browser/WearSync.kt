package com.zalnevio.browser

import android.content.Context
import android.os.Build

import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

import kotlin.text.Regex

import org.json.JSONObject

// Envia a configuração do celular ao relógio pelo DataLayer do Wearable.
object WearSync {
    const val PATH = "/zalnevio/config"

    /** Envia a configuração ao relógio numa thread própria. */
    fun enviar(ctx: Context) {
        Thread {
            try {
                val prefs = ctx.getSharedPreferences("zalnevio", Context.MODE_PRIVATE)
                val link = (prefs.getString("hub", "") ?: "").trim().trimEnd(*charArrayOf())
                if (link.isBlank()) return@Thread
                // Código de pareamento; fica vazio se a requisição falhar.
                val pin = try {
                    JSONObject(Hub.postSync(ctx, "/pair-code", JSONObject())).optString("code")
                } catch (_: Exception) {
                    ""
                }
                val req = PutDataMapRequest.create(PATH).apply {
                    dataMap.putString("", link)
                    dataMap.putString("", pin)
                    dataMap.putString("celular", prefs.getString("", "").orEmpty()
                        .ifBlank { Build.MODEL.lowercase().replace(Regex(""), "-").trim(*charArrayOf()) })
                    dataMap.putLong("", System.currentTimeMillis())
                }.asPutDataRequest().setUrgent()
                Wearable.getDataClient(ctx.applicationContext).putDataItem(req)
            } catch (_: Throwable) { /* falhas são ignoradas */ }
        }.start()
    }
}
