package com.lanratec.eid.sdk.requests

import com.lanratec.eid.sdk.exceptions.UbqSdkException

/**
 * No-op action run with the error when clearing the data fails.
 */
internal object ClearDataErrorAction: (UbqSdkException) -> Unit {
    /**
     * Ignores the error, so invoking this has no effect.
     */
    override fun invoke(error: UbqSdkException) { }
}
