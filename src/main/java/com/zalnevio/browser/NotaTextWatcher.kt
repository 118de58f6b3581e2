/*
 * Each edit cancels the send still pending on the activity's handler and schedules a new one, so a
 * burst of keystrokes produces a single post with the latest text.
 */
package com.zalnevio.browser

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import org.json.JSONObject

/** Digitação na nota: debounce 400ms e reenvio via /note (cor preservada). */
internal class NotaTextWatcher(
    private val j: ViewportsActivity.Janela,
    private val activity: ViewportsActivity,
    private val et: EditText,
) : TextWatcher {
    private var envioT: Runnable? = null

    override fun afterTextChanged(s: Editable?) {
        // While j.aplicando is set, edits are not sent and any pending send is kept.
        if (j.aplicando) return
        envioT?.let { activity.handler.removeCallbacks(it) }
        envioT = Runnable {
            // The text and color are read when the runnable fires, not when it was scheduled.
            Hub.post(activity, "/note", JSONObject()
                .put("dev", activity.wid()).put("page", activity.selPage)
                .put("wid", j.wid).put("text", et.text.toString()).put("color", j.cor))
        }
        activity.handler.postDelayed(envioT!!, 400)
    }
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
