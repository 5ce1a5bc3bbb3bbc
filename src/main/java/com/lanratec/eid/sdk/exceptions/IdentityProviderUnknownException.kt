package com.lanratec.eid.sdk.exceptions

/**
 * Exception thrown when the identity provider is not configured
 */
class IdentityProviderUnknownException(message: String? = null): UbqSdkException("Identity Provider not configured", message)
