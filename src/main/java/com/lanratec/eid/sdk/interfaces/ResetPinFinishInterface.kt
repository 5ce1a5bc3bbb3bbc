package com.lanratec.eid.sdk.interfaces

import com.lanratec.eid.sdk.exceptions.UbqSdkException

/**
 * An interface to implement on a Kotlin class when the class wants to receive the result of
 * [lanratec.sdk.finishResetPin]
 */
interface ResetPinFinishInterface {

    /**
     * Provides the method to execute when the asynchronous call
     * [lanratec.sdk.finishResetPin] has completed.
     * PIN has been reset successfully.
     */
    fun onResetPinCompleted()

    /**
     * Provides the method to execute when the asynchronous call
     * [lanratec.sdk.finishResetPin] has failed with an exception.
     */
    fun onResetPinFinishFailure(error: UbqSdkException)

    /**
     * Provides the method to execute when the asynchronous call
     * [lanratec.sdk.finishResetPin] has failed and the PIN that user has introduced was incorrect. It
     * returns the number of attempts that the user has left.
     * When the user has any attempt left, the Light Side is blocked and any operation cannot be
     * done. The only way to unblock the Light Side is resetting the PIN with this operation; it is
     * necessary introduced an incorrect PIN three times. Once it is blocked, the user has to go back
     * to the back-office and request a new subscribe code.
     */
    fun onResetPinIncorrectPukEntered(pukAttemptsLeft: Int)

}
