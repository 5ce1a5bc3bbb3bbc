package com.lanratec.eid.sdk.interfaces.internal

/**
 * Listener notified when the pin input ends.
 *
 * @see onPinInputFinish
 */
internal interface OnPinInputFinishListener {

    /**
     * This method will be called with the entered pin input.
     *
     * @param input the entered pin input
     */
    fun onPinInputFinish(input: String)
}
