/*
 * Retrieves the signature for the transaction's derived asset, reads the "signature" field from
 * the returned JSON and passes it to the finish interface on the main thread.
 */
package com.lanratec.eid.sdk.requests

import android.os.Handler
import android.os.Looper

import org.json.JSONObject

import timber.log.Timber

class NotifyTransactionCompleted(private val transaction: UbqTransaction) {

    internal suspend fun invokeSuspend() {
        // A null derivedAsset throws before any request is made.
        val derivedAsset = transaction.derivedAsset!!

        val context = transaction.application.applicationContext
        val bodyJson = derivedAsset.retrieveSignature(context)
        val signature = JSONObject(bodyJson).getString("signature")

        Timber.i("Signature returned by server is: $signature")

        // Report the signature to the finish interface on the main thread.
        Handler(Looper.getMainLooper()).post {
            transaction.finishInterface?.onTransactionCompleted(signature)
        }
    }
}
