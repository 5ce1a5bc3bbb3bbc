/*
 * UbqSdkException for failed biometrics, with an optional extra message.
 */
package com.lanratec.eid.sdk.exceptions

class BiometricsException(message: String? = null) : UbqSdkException("Something went wrong while performing biometrics", message)
