/*
 * UbqResetPin sets SUCCESS on an OK verdict, FAILURE otherwise.
 */
package com.lanratec.eid.sdk.enums

/**
 * Outcome of a PIN reset with the PUK.
 */
enum class ResetPinState {
    SUCCESS,
    FAILURE
}
