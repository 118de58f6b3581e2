/*
 * A no-argument action whose invocation does nothing at all.
 */
package com.zalnevio.browser

internal object NotaLapisAction : () -> Unit {
    override fun invoke() {}
}
