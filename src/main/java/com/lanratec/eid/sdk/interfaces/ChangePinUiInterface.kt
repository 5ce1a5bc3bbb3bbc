package com.lanratec.eid.sdk.interfaces

import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.utils.Utilities

/**
 * An interface to implement on a Kotlin class when the class wants to execute the UI of
 * [lanratec.sdk.changePin].
 */
interface ChangePinUiInterface {

    /**
     * This method is called when the application executes the change PIN UI. This method
     * will be called when the user enters the PIN.
     */
    fun onChangePinPinEntered() {
        // Each default body only passes its own method name to logNotImplemented, so an
        // implementer may override just the steps its UI needs.
        Utilities.logNotImplemented("onChangePinPinEntered")
    }

    /**
     * This method is called when the application executes
     * [ChangePinUiInterface.onChangePinUnallowedPinEntered]. This method will be called when
     * the user enters the new PIN.
     */
    fun onChangePinNewPinEntered() {
        Utilities.logNotImplemented("onChangePinNewPinEntered")
    }

    /**
     * This method is called when the application executes
     * [ChangePinUiInterface.onChangePinNewPinEntered]. This method will be called when the user enters
     * a PIN that is not allowed. This method will ask the user to enter a PIN again.
     */
    fun onChangePinUnallowedPinEntered() {
        Utilities.logNotImplemented("onChangePinUnallowedPinEntered")
    }

    /**
     * This method is called when the application executes [ChangePinUiInterface.onChangePinNewPinEntered].
     * This method will be called only when the user enters two PINs but they are not equals. This
     * method will ask the user to enter the new PIN again.
     */
    fun onChangePinPinNotConfirmed() {
        // Keep this string equal to the method name, as every default here reports its own name.
        Utilities.logNotImplemented("onChangePinPinNotConfirmed")
    }

    /**
     * This method is called when the application executes
     * [ChangePinUiInterface.onChangePinNewPinEntered]. This method will be called only when the user
     * enters two PINs and they are equals. After this method, the SDK will lock the Dark Side.
     */
    fun onChangePinPinConfirmed() {
        Utilities.logNotImplemented("onChangePinPinConfirmed")
    }

    /**
     * This method is called when the application executes change PIN UI and an exception occur. For
     * example, the device cannot communicate with the Light Side, the BLE permissions has not been granted
     * or the user press the cancel button.
     */
    fun onChangePinUiError(error: UbqSdkException) {
        // Unlike the other callbacks, this default rethrows the error. An implementer that does
        // not override it lets the error propagate to whoever invoked the callback, rather than
        // having it absorbed.
        throw error
    }

}
