/*
 * A checked exception for input that cannot be parsed, built from a message or wrapping the
 * underlying cause.
 */
package com.lanratec.eid.sdk.backend.assets;

/**
 * Checked: raised by a Reader for input it cannot parse.
 */
public class ParseError extends Exception {

    public ParseError(String detailMessage) {
        super(detailMessage);
    }

    public ParseError(Throwable throwable) {
        super(throwable);
    }
}
