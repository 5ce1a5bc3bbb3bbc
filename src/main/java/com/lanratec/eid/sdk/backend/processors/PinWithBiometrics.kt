package com.lanratec.eid.sdk.backend.processors

/**
 * What the user gave to approve a request: the PIN, the biometric data, and with biometrics the
 * device key's identifier and signature.
 */
class PinWithBiometrics(
    val pin: String?,
    val biometrics: String,
    val keyIdentifier: ByteArray? = null,
    val signature: ByteArray? = null
)
