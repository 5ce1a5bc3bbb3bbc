/*
 * Callbacks for how adding biometrics ends: completion, a failure with its exception, or a wrong
 * PIN with the attempts left.
 */
package com.lanratec.eid.sdk.interfaces

import com.lanratec.eid.sdk.exceptions.UbqSdkException

interface AddBiometricsFinishInterface {
    fun onAddBiometricsCompleted()
    fun onAddBiometricsFinishFailure(error: UbqSdkException)
    fun onAddBiometricsIncorrectPinEntered(pinAttemptsLeft: Int)
}
