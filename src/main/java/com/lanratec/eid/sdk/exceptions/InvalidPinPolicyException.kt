package com.lanratec.eid.sdk.exceptions

/**
 * This exception should occur if the host app provides wrong pin policy
 */
class InvalidPinPolicyException(message: String? = null): UbqSdkException("Invalid PIN policy settings provided", message)
