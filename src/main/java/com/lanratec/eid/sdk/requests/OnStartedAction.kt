package com.lanratec.eid.sdk.requests

/**
 * Default start action.
 *
 */
internal object OnStartedAction : (UbqAddBiometrics) -> Unit {

    /**
     * Action taken by default once request has started.
     *
     * @param it [UbqAddBiometrics] started
     */
    override fun invoke(it: UbqAddBiometrics) { /* None */
    }

}
