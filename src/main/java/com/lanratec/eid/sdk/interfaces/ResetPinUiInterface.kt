package com.lanratec.eid.sdk.interfaces

import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.utils.Utilities

/**
 * An interface to implement on a Kotlin class when the class wants to execute the UI of
 * [lanratec.sdk.initiateResetPin].
 */
interface ResetPinUiInterface {

    /**
     * This method is called when the application executes reset PIN UI. This method will be called
     * when the user enters the new PIN.
     */
    fun onResetPinNewPinEntered() {
        // Defaults only pass their own method name to logNotImplemented, so overriding each step
        // is optional.
        Utilities.logNotImplemented("onResetPinNewPinEntered")
    }

    /**
     * This method is called when the application executes
     * [ResetPinUiInterface.onResetPinNewPinEntered]. This method will be called when the user enters
     * a PIN that is not allowed. This method will ask the user to enter a PIN again.
     */
    fun onResetPinUnallowedPinEntered() {
        Utilities.logNotImplemented("onResetPinUnallowedPinEntered")
    }

    /**
     * This method is called when the application executes [ResetPinUiInterface.onResetPinNewPinEntered].
     * This method will be called only when the user enters two PINs but they are not equals. This
     * method will ask the user to enter the new PIN again.
     */
    fun onResetPinPinNotConfirmed() {
        // Keep this string matching the method name, as the other defaults do.
        Utilities.logNotImplemented("onResetPinPinNotConfirmed")
    }

    /**
     * This method is called when the application executes
     * [ResetPinUiInterface.onResetPinNewPinEntered]. This method will be called only when the user
     * enters two PINs and they are equals. After this method, the SDK will lock the Dark Side.
     */
    fun onResetPinPinConfirmed() {
        Utilities.logNotImplemented("onResetPinPinConfirmed")
    }

    /**
     * This method is called when the application executes reset PIN UI and an exception occur. For
     * example, the device cannot communicate with the Light Side, the BLE permissions has not been granted
     * or the user press the cancel button.
     */
    fun onResetPinUiError(error: UbqSdkException) {
        // This default rethrows instead of logging, so an implementation that leaves it out sends
        // reset errors back to the invoking code rather than dropping them.
        throw error
    }

}
