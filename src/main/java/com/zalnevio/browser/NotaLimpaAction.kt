/*
 * An action that clears the given InkView through its limpar method.
 */
package com.zalnevio.browser

internal class NotaLimpaAction(
    private val ink: InkView,
) : () -> Unit {
    override fun invoke() {
        ink.limpar()
    }
}
