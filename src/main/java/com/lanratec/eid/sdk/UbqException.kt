/*
 * Carries a step's failure as an exception whose message is the text of its UbqExceptionMessage,
 * of kind GENERIC_ERROR unless another is given.
 */
package com.lanratec.eid.sdk

/**
 * What went wrong inside a step, and of which [ErrorType].
 */
data class UbqExceptionMessage(val message: String? = null, val type: ErrorType = ErrorType.GENERIC_ERROR)

/**
 * The failure of an internal step, carrying its [UbqExceptionMessage].
 */
class UbqException(
    val ubqExceptionMessage: UbqExceptionMessage = UbqExceptionMessage(),
    cause: Throwable? = null
) : Exception(ubqExceptionMessage.message, cause) {

    /**
     * Wrapping a plain exception keeps its message and keeps it as the cause, but the type falls
     * back to GENERIC_ERROR.
     */
    constructor(exception: Exception) : this(UbqExceptionMessage(exception.message), exception)
}
