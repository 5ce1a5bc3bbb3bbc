package com.lanratec.eid.sdk.exceptions

/**
 * A non-null detail is appended after ". ": "Transaction expired" with detail "x" becomes
 * "Transaction expired. x".
 */
abstract class UbqSdkException constructor(errorMessage: String, additionalInfo: String? = null) :
    Exception(if (additionalInfo != null) "$errorMessage. $additionalInfo" else errorMessage)
