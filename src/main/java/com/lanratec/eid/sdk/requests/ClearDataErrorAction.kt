package com.lanratec.eid.sdk.requests

import com.lanratec.eid.sdk.exceptions.UbqSdkException

/**
 * Default clear data error action.
 *
 */
internal object ClearDataErrorAction : (UbqSdkException) -> Unit {

    /**
     * Action taken by default to a clear data error.
     *
     * @param error exception occurred.
     */
    override fun invoke(error: UbqSdkException) {
        // none
    }

}
