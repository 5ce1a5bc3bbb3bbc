/*
 * Callbacks for the subscribe flow's UI steps. Every default except the error one just passes its
 * own method name to Utilities.logNotImplemented, so implementers override only the steps they
 * handle.
 */
package com.lanratec.eid.sdk.interfaces

import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.utils.Utilities

interface SubscribeUiInterface {
    fun onSubscribePukEntered() = Utilities.logNotImplemented("onSubscribePukEntered")
    fun onSubscribeFirstPinEntered() = Utilities.logNotImplemented("onSubscribeFirstPinEntered")
    fun onSubscribeUnallowedPinEntered() = Utilities.logNotImplemented("onSubscribeUnallowedPinEntered")
    fun onSubscribePinNotConfirmed() = Utilities.logNotImplemented("onSubscribePinNotConfirmed")
    fun onSubscribePinConfirmed() = Utilities.logNotImplemented("onSubscribePinConfirmed")
    /**
     * Unless overridden, this rethrows the error to whoever invoked the callback.
     */
    fun onSubscribeUiError(error: UbqSdkException) {
        throw error
    }
}
