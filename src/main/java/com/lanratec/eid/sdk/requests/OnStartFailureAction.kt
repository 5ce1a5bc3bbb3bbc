package com.lanratec.eid.sdk.requests

import com.lanratec.eid.sdk.exceptions.UbqSdkException

/**
 * Default start failure action.
 *
 */
internal object OnStartFailureAction : (UbqSdkException) -> Unit {

    /**
     * Action taken by default in case of start failure.
     *
     * @param error exception occurred.
     */
    override fun invoke(error: UbqSdkException) {
        // none
    }

}
