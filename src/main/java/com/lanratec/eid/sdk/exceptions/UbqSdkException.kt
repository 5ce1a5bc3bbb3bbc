package com.lanratec.eid.sdk.exceptions

import com.lanratec.eid.sdk.ErrorType

/**
 * A non-null detail is appended after ". ": "Transaction expired" with detail "x" becomes
 * "Transaction expired. x".
 */
open class UbqSdkException constructor(
    errorMessage: String,
    additionalInfo: String? = null,
    cause: Throwable? = null,
    val errorType: ErrorType = ErrorType.GENERIC_ERROR
) : Exception(if (additionalInfo != null) "$errorMessage. $additionalInfo" else errorMessage, cause) {

    /**
     * An error of the given type; without a message, the type's name is the message.
     */
    constructor(errorType: ErrorType, errorMessage: String? = null, cause: Throwable? = null) :
        this(errorMessage ?: errorType.name, null, cause, errorType)
}
