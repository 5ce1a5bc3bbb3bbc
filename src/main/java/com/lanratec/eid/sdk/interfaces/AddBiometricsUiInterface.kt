/*
 * UI hooks for adding biometrics, all with defaults: the two event hooks only log through
 * Utilities.logNotImplemented, and the error hook rethrows.
 */
package com.lanratec.eid.sdk.interfaces

import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.utils.Utilities

interface AddBiometricsUiInterface {
    fun onAddBiometricsPinEntered() {
        Utilities.logNotImplemented("onAddBiometricsPinEntered")
    }

    fun onAddBiometricsIncorrectBiometricsEntered() {
        Utilities.logNotImplemented("onAddBiometricsIncorrectBiometricsEntered")
    }

    /**
     * Unless an implementer overrides it, the error goes back up to whoever invoked this callback.
     */
    fun onAddBiometricsUiError(error: UbqSdkException) {
        throw error
    }
}
