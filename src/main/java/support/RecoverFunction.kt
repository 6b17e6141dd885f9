/*
 * Adapts a Screeb instance into a no-argument function that calls onRecover.
 */
package support

import app.screeb.sdk.Screeb

internal class RecoverFunction(private val screeb: Screeb) : (() -> Unit) {
    override fun invoke() {
        screeb.onRecover()
    }
}
