/*
 * UbqSdkException for devices that do not support biometrics, with an optional message.
 */
package com.lanratec.eid.sdk.exceptions

class BiometricsNotSupportedException(message: String? = null) : UbqSdkException("Biometrics not supported by this device", message)
