/*
 * Runs a PIN reset for a UbqResetPin and reports the outcome back to that request. If the result
 * is missing or has an error, the request is marked as failed and its finish listener is told.
 * Otherwise, the request's internal state is advanced and a push-sync task is started with the
 * asset's token.
 */
package com.lanratec.eid.sdk.requests

import android.annotation.SuppressLint
import android.content.Context

import com.lanratec.eid.R
import com.lanratec.eid.sdk.backend.channels.Channel
import com.lanratec.eid.sdk.backend.channels.ChannelManager
import com.lanratec.eid.sdk.backend.protocols.AsyncTaskResult
import com.lanratec.eid.sdk.backend.protocols.ResetPINTask
import com.lanratec.eid.sdk.config.SdkResources
import com.lanratec.eid.sdk.enums.ResetPinState
import com.lanratec.eid.sdk.exceptions.InternalException
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.utils.BackendLogger

@SuppressLint("StaticFieldLeak")
class StartUnlockResetPinTask(
    channel: Channel,
    private val pin: UbqResetPin,
    channelManager: ChannelManager,
    context: Context
) : ResetPINTask(channelManager, context, channel, false) {

    override fun onPostExecute(result: AsyncTaskResult<Any>?) {
        BackendLogger.i("OnPostExecute. Result: %s", result)
        // A null result counts as a failure, just like a result that carries an error.
        if (result == null || result.error != null) {
            // ubqAsset must be non-null here, because !! throws before the state or the listener
            // is touched.
            val exception: UbqSdkException = InternalException(
                SdkResources.resources.getString(
                    R.string.ubqsdk_asset_reset_puk_fail, pin.ubqAsset!!.asset.label
                )
            )
            pin.state = ResetPinState.FAILURE
            pin.finishInterface?.onResetPinFinishFailure(exception)
            BackendLogger.i("Error occurred while resetting pin: %s", result?.error)
        } else {
            BackendLogger.i("Fetching reset pin transaction")
            pin.stateInternal = UbqResetPin.ResetPinStateInternal.INIT_RESET_PIN
            pin.startGetPushSyncTask(pin.ubqAsset!!.asset.token)
        }
    }

    /**
     * Cancelling leaves the request's state unchanged and sends no callback.
     */
    override fun onCancelled() { }
}
