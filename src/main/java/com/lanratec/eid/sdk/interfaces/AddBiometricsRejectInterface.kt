/*
 * Callbacks reporting whether rejecting the add-biometrics request succeeded or failed with an
 * exception.
 */
package com.lanratec.eid.sdk.interfaces

import com.lanratec.eid.sdk.exceptions.UbqSdkException

interface AddBiometricsRejectInterface {
    fun onAddBiometricsRejected()
    fun onAddBiometricsRejectFailure(error: UbqSdkException)
}
