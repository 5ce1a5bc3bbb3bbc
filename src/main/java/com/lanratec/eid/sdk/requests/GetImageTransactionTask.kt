/*
 * Fetches a bitmap through the inherited GetImageTask and, once it completes, posts it to the
 * transaction's _image with postValue. Failures and cancellations are only logged.
 */
package com.lanratec.eid.sdk.requests

import android.content.Context
import android.graphics.Bitmap

import com.lanratec.eid.sdk.backend.channels.Channel
import com.lanratec.eid.sdk.backend.channels.ChannelManager
import com.lanratec.eid.sdk.backend.protocols.AsyncTaskResult
import com.lanratec.eid.sdk.backend.protocols.GetImageTask
import com.lanratec.eid.sdk.utils.BackendLogger

/**
 * Retrieves the transaction image and posts it to the transaction's image data.
 */
class GetImageTransactionTask internal constructor(
    channel: Channel,
    private val transaction: UbqTransaction,
    channelManager: ChannelManager,
    context: Context
) : GetImageTask(channelManager, context, channel) {

    override fun onPostExecute(result: AsyncTaskResult<Bitmap>?) {
        // A null result and a result carrying an error both count as failure, and the
        // transaction's image is left as it was.
        if (result == null || result.error != null) {
            BackendLogger.i("Error occurred while retrieving image: %s", result?.error)
        } else {
            // The bitmap is asserted non-null here, so a success result with no bitmap throws.
            transaction._image.postValue(result.result!!)
            BackendLogger.i("Successfully received image")
        }
    }

    /**
     * Cancellations are ignored.
     */
    override fun onCancelled() {
        // Ignore
    }
}
