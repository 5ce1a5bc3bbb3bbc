/*
 * Completes a pin reset once the inherited reset task has run. A null or failed result marks the
 * change pin request as failed and notifies its finish callback. A successful result moves the
 * request to its change pin init state and starts the push sync with the asset's token.
 */
package com.lanratec.eid.sdk.requests

import android.annotation.SuppressLint
import android.content.Context
import com.lanratec.eid.sdk.backend.channels.Channel
import com.lanratec.eid.sdk.backend.channels.ChannelManager
import com.lanratec.eid.sdk.backend.protocols.AsyncTaskResult
import com.lanratec.eid.sdk.backend.protocols.ResetPINTask
import com.lanratec.eid.sdk.enums.ChangePinState
import com.lanratec.eid.sdk.exceptions.InternalException
import com.lanratec.eid.sdk.utils.BackendLogger

@SuppressLint("StaticFieldLeak")
class FinishResetPinTask(channel: Channel?,
                         private val pin: UbqChangePin,
                         channelManager: ChannelManager, context: Context
) : ResetPINTask(channelManager, context, channel, true) {

    override fun onCancelled() {}

    override fun onPostExecute(result: AsyncTaskResult<Any>?) {
        BackendLogger.i("OnPostExecute. Result: %s", result)

        // A null result counts as a failure, just like a result carrying an error.
        if (result == null || result.error != null) {

            pin.state = ChangePinState.FAILURE
            pin.finishInterface?.onChangePinFinishFailure(InternalException("Could not change pin"))
            BackendLogger.i("Error occured while changing pin: %s", result?.error)

        } else {
            BackendLogger.i("Fetching change pin transaction")
            // The internal state is set before the sync task starts.
            pin.stateInternal = UbqChangePin.ChangePinStateInternal.INIT_CHANGE_PIN
            // Throws if the request has no asset.
            pin.startGetPushSyncTask(pin.ubqAsset!!.asset.token)
        }
    }
}
