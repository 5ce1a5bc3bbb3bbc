/*
 * A checked exception for channel failures, built from either a message or a cause.
 */
package com.lanratec.eid.sdk.backend.channels;

public class ChannelException extends Exception {

    public ChannelException(String message) {
        super(message);
    }
    public ChannelException(Throwable cause) {
        super(cause);
    }
}
