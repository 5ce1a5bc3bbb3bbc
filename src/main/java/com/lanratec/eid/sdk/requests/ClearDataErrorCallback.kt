/*
 * A no-op error handler that discards any exception passed to it.
 */
package com.lanratec.eid.sdk.requests

import com.lanratec.eid.sdk.exceptions.UbqSdkException

internal object ClearDataErrorCallback : (UbqSdkException) -> Unit {
    override fun invoke(error: UbqSdkException) {
        // Do nothing
    }
}
