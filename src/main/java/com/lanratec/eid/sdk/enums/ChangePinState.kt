/*
 * UbqChangePin sets SUCCESS on an OK verdict, FAILURE otherwise.
 */
package com.lanratec.eid.sdk.enums

/**
 * Outcome of a PIN change.
 */
enum class ChangePinState {
    SUCCESS,
    FAILURE
}
