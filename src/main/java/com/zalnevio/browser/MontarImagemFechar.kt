/*
 * Wraps a close callback as a no-argument action that simply runs it.
 */
package com.zalnevio.browser

internal class MontarImagemFechar(
    private val fechar: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        fechar()
    }
}
