/*
 * A checked exception that keeps the underlying failure as its cause.
 */
package com.lanratec.eid.sdk.backend.security;

/**
 * A store could not be opened with its password.
 */
public class InvalidPasswordException extends Exception {

    public InvalidPasswordException(Throwable throwable) {
        super(throwable);
    }
}
