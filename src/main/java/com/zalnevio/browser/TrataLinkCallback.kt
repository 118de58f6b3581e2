package com.zalnevio.browser

import android.widget.Toast

/** Mostra a mensagem; havendo link, sincroniza o relógio e reconecta. */
internal class TrataLinkCallback(
    private val activity: ViewportsActivity,
) : (String?, String) -> Unit {
    override fun invoke(s: String?, msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        if (s != null) {
            WearSync.enviar(activity)
            activity.reconectar()
        }
    }
}
