/*
 * Starts the download for a push message built from the message, cast to Token, and the
 * transaction's asset, then sets the state to PREPROCESS_USE.
 */
package com.lanratec.eid.sdk.requests

import com.lanratec.eid.sdk.backend.assets.PushMessage
import com.lanratec.eid.sdk.backend.utils.Token

class OnCompleteAction(
    private val message: Any,
    private val transaction: UbqTransaction
) : Function0<Unit> {
    override fun invoke() {
        transaction.startDownloadTask(PushMessage(message as Token, transaction.ubqAsset!!.asset))
        transaction.stateInternal = UbqTransaction.UseStateInternal.PREPROCESS_USE
    }
}
