package com.lanratec.eid.sdk.requests

/**
 * Default start action.
 *
 */
internal object OnStartedAction : (UbqAddBiometrics) -> Unit {

    /**
     * Action taken by default once request has started.
     *
     * @param request [UbqAddBiometrics] started
     */
    override fun invoke(request: UbqAddBiometrics) { /* None */
    }

}
