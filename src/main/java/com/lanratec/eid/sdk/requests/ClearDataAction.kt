package com.lanratec.eid.sdk.requests

/**
 * Default clear data action.
 */
internal object ClearDataAction : (UbqAddBiometrics) -> Unit {

    /**
     * Intentionally empty, so the default leaves the given request unchanged.
     */
    override fun invoke(request: UbqAddBiometrics) {
    }

}
