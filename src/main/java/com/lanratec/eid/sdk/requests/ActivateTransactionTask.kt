package com.lanratec.eid.sdk.requests

import android.content.Context

import com.lanratec.eid.sdk.backend.channels.Channel
import com.lanratec.eid.sdk.backend.channels.ChannelManager
import com.lanratec.eid.sdk.backend.protocols.ActivateRequestTask
import com.lanratec.eid.sdk.backend.protocols.AsyncTaskResult
import com.lanratec.eid.sdk.backend.utils.Token
import com.lanratec.eid.sdk.utils.BackendLogger

/**
 * Activates the transaction and runs the follow-up code once the activation went through.
 */
internal class ActivateTransactionTask(
    token: Token,
    private val followUpCode: () -> Unit,
    private val transaction: UbqTransaction,
    channelManager: ChannelManager,
    context: Context,
    channel: Channel,
) : ActivateRequestTask(channelManager, context, channel, token) {

    /**
     * Runs the follow-up code on success, otherwise reports the error to the transaction.
     */
    override fun onPostExecute(result: AsyncTaskResult<Any>) {
        // Only a RuntimeException whose message is exactly "Push should have been resent" is also
        // treated as success; any other error goes to the transaction.
        if (result.error == null) {
            BackendLogger.i("Successfully activated transaction")
            followUpCode()
        } else if (result.error is RuntimeException && (result.error as RuntimeException).message == "Push should have been resent") {
            // An activation ending in that exact message counts as done, so the follow-up code
            // still runs.
            BackendLogger.i("Semi-successfully activated transaction")
            followUpCode()
        } else {
            BackendLogger.i("Error occurred while activating transaction: %s", result.error)
            transaction.onError(result.error)
        }
    }

    override fun onCancelled() {
        // Cancellation needs no handling.
    }
}
