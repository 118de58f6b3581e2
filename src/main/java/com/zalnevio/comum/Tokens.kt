package com.zalnevio.comum

/**
 * Tokens compartilhados: cores, tempos de gesto e medidas de confirm-action.
 */
object Tokens {

    // --- Cores ---
    const val BG = "#0c0f16"
    const val BAR = "#141926"
    const val TXT = "#cdd6f4"
    const val DIM = "#8b96ad"
    const val ACC = "#6ea8ff"
    const val ACC2 = "#1e6dff"
    const val OK = "#4caf50"
    const val ALCA = "#FFB300"
    const val BORDA = "#26304a"

    /**
     * Hex colour strings, like the single colours above.
     */
    val NOTE_COLORS = listOf("#ffe66d", "#a8e6cf", "#ffd3b6", "#c7ceea", "#f9d5e5", "#e2f0d9")

    // --- Gestos compartilhados ---
    const val HOLD_MS = 600L
    /**
     * Int, while the other durations here are Long.
     */
    const val VIBRATE_MS = 60
    const val DUPLO_TOQUE_MS = 300L

    // --- Confirm-action ---
    const val TRAVA_DP = 80
    const val CANCELA_DP = 110
    const val TITULO_DP = 32
}
