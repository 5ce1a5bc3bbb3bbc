/*
 * Checked exception for data judged corrupted, carrying either a message or a wrapped cause.
 */
package com.lanratec.eid.sdk.backend.security;

public class CorruptedDataException extends Exception {

    public CorruptedDataException(String detailMessage) {
        super(detailMessage);
    }

    public CorruptedDataException(Throwable throwable) {
        super(throwable);
    }
}
