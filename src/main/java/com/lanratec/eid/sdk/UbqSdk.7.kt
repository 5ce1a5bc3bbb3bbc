package com.lanratec.eid.sdk

import android.app.Application
import com.lanratec.eid.sdk.backend.assets.UbqAsset
import com.lanratec.eid.sdk.enums.EntryCodes
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.interfaces.ResetPinUiInterface
import com.lanratec.eid.sdk.interfaces.SubscribeUiInterface
import com.lanratec.eid.sdk.requests.UbqResetPin
import com.lanratec.eid.sdk.requests.UbqSubscribe
import java.util.UUID

class UbqSdk {
    companion object {
        /**
         * Read by subscribe and resetPin, so it must be assigned before either runs; otherwise
         * Kotlin throws UninitializedPropertyAccessException.
         */
        private lateinit var application: Application
    }

    /**
     * Starts a subscription
     * First checkConfig, then check the parameters
     * If it does not throw, start the request
     *
     * @param nonce The nonce
     * @param puk The PUK
     * @param stopBefUnlock If the request should stop before the unlock step
     * @param uiInteceptor Interceptor
     * @param onStarted If start, then return instance of subscription step started
     * @param onStartFailed If not start, return exception with error details
     */
    fun subscribe(
        nonce: String?,
        puk: String?,
        stopBefUnlock: Boolean = false,
        uiInteceptor: SubscribeUiInterface? = null,
        onStarted: (SubscribeStarted) -> Unit,
        onStartFailed: (UbqSdkException) -> Unit
    ) {
        // Config is checked before any request object exists, so a bad config reaches the caller
        // through onStartFailed instead of being thrown.
        try {
            checkConfig()
        } catch (e: UbqSdkException) {
            onStartFailed(e)
            return
        }

        // create subscribe object
        val subscribe = UbqSubscribe()

        // clear data
        subscribe.clearData()

        // set listeners
        subscribe.setOnStarted(onStarted)
        subscribe.setOnStartFailure(onStartFailed)

        // set application
        subscribe.setApplication(application)

        // Each failed check reports once to onStartFailed and returns, so execute is reached only
        // when every check passed.
        try {
            subscribe.setNonce(nonce)
        } catch (exception: UbqSdkException) {
            onStartFailed(exception)

            return
        }

        // PUK is optional here: null skips both the format check and setPuk. The format is checked
        // before the value is stored.
        puk?.let {
            try {
                // check PUK has a valid format. If not, throw exception
                EntryCodes.hasValidPukFormat(puk)
                subscribe.setPuk(puk)
            } catch (exception: UbqSdkException) {
                onStartFailed(exception)

                return
            }
        }

        // False leaves the request's default stop point unchanged.
        if (stopBefUnlock)
            subscribe.setStopBeforeUnlock()

        uiInteceptor?.let {
            subscribe.setUiInterface(it)
        }

        subscribe.execute()
    }

    /**
     * Starts a reset PIN
     * First checkConfig, then check the parameters
     * If it does not throw, start the request
     *
     * @param asset The [UbqAsset] the PIN belongs
     * @param puk The PUK
     * @param transactionId Transaction Id of the request
     * @param uiInteceptor Interceptor
     * @param onStarted If start, then return instance of reset PIN step started
     * @param onStartFailed If not start, return exception with error details
     */
    fun resetPin(
        asset: UbqAsset?,
        puk: String?,
        transactionId: UUID? = null,
        uiInteceptor: ResetPinUiInterface? = null,
        onStarted: (ResetPinStarted) -> Unit,
        onStartFailed: (UbqSdkException) -> Unit
    ) {
        try {
            checkConfig()
        } catch (e: UbqSdkException) {
            onStartFailed(e)
            return
        }

        // create reset object
        val pin = UbqResetPin()

        // clear data
        pin.clearData()

        // set listeners
        pin.setOnStarted(onStarted)
        pin.setOnStartFailure(onStartFailed)

        // set application
        pin.setApplication(application)

        // check parameters
        try {
            // Unlike subscribe, a null PUK is still passed to setPuk, so that call decides whether
            // it is accepted.
            pin.setAsset(asset, checkState = false)
            pin.setPuk(puk)
        } catch (exception: UbqSdkException) {
            onStartFailed(exception)

            return
        }

        // Set only when given; null leaves the request's own value.
        transactionId?.let {
            pin.setTransactionId(transactionId)
        }

        uiInteceptor?.let {
            pin.setUiInterface(it)
        }

        pin.execute()
    }

}
