package com.lanratec.eid.sdk.interfaces

import com.lanratec.eid.sdk.backend.assets.UbqAsset
import com.lanratec.eid.sdk.exceptions.UbqSdkException

/**
 * An interface to implement on a Kotlin class when the class wants to receive the result of
 * [lanratec.sdk.finishSubscribe].
 */
interface SubscribeFinishInterface {

    /**
     * Provides the method to execute when the asynchronous call
     * [lanratec.sdk.finishSubscribe] has completed.
     */
    fun onSubscribeCompleted(ubqAsset: UbqAsset)

    /**
     * Provides the method to execute when the asynchronous call
     * [lanratec.sdk.finishSubscribe] has failed with an exception.
     */
    fun onSubscribeFinishFailure(error: UbqSdkException)

    /**
     * Provides the method to execute when the asynchronous call
     * [lanratec.sdk.finishSubscribe] has failed and the PIN that user has introduced was incorrect.
     * When the user has any attempt left, the Light Side is blocked and any operation cannot be done.
     * The only way to unblock the Light Side is resetting the PIN with this operation; it is
     * necessary introduced an incorrect PIN three times. Once it is blocked, the user has to go back
     * to the back-office and request a new subscribe code.
     */
    fun onSubscribeIncorrectPukEntered(ubqAsset: UbqAsset)

}
