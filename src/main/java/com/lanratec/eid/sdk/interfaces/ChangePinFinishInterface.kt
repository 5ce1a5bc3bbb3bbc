/*
 * Callbacks for how a PIN change ends: completion, a failure with its exception, or a wrong PIN
 * with the attempts left.
 */
package com.lanratec.eid.sdk.interfaces

import com.lanratec.eid.sdk.exceptions.UbqSdkException

interface ChangePinFinishInterface {
    fun onChangePinCompleted()
    fun onChangePinFinishFailure(error: UbqSdkException)
    fun onChangePinIncorrectPinEntered(pinAttemptsLeft: Int)
}
