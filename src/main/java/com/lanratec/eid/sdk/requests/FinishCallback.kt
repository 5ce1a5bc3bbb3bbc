/*
 * A no-argument callback whose invocation has no effect at all.
 */
package com.lanratec.eid.sdk.requests

internal object FinishCallback : () -> Unit {
    override fun invoke() {
        // Do nothing
    }
}
