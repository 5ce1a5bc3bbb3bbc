/*
 * The one reason a request can be rejected for: the user declined it.
 */
package com.lanratec.eid.sdk.backend.processors;

/**
 * Why a request was rejected; it travels to the server in the request's answer.
 */
public enum RejectionReason {
    USER_REJECTED
}
