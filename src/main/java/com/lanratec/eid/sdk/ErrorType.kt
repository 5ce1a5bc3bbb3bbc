/*
 * Lists the kinds of SDK failure. UbqExceptionMessage defaults to GENERIC_ERROR, and the typealias
 * below lets older code use these same values as error codes.
 */
package com.lanratec.eid.sdk

/**
 * The kind of a [com.lanratec.eid.sdk.exceptions.UbqSdkException].
 */
enum class ErrorType {
    GENERIC_ERROR,
    NETWORK_ERROR,
    NOT_NETWORK_AVAILABLE,
    USER_CANCELED,
    FACIAL_RECOGNITION_FAILED,
    ADD_BIOMETRICS_WITHOUT_USER_PRESENT,
    NO_CLIENT_ID,
    NO_SUBJECT,
    SYNC_ACCOUNT_DOES_NOT_EXIST
}

/** The error codes are the error types under the name the older API gives them. */
typealias UbqSdkExceptionCodes = ErrorType
