package com.zalnevio.browser

// Título e URL da aba ativa, lidos e escritos de threads diferentes.
object TabState {
    /**
     * Volatile gives visibility only; title and url change independently.
     */
    @Volatile var title: String? = null
    @Volatile var url: String? = null
}
