/*
 * UbqSdkException for devices where biometrics are not enabled, with an optional message.
 */
package com.lanratec.eid.sdk.exceptions

class BiometricsNotEnabledException(message: String? = null) : UbqSdkException("Biometrics are not enabled on this device", message)
