/*
 * Exception that carries either a StatusCode or a plain message, with the code set to null in the
 * message form. getMessage returns toString, which joins the code with the superclass message
 * through Conversions.join and falls back to the class's simple name when that join yields null.
 */
package com.lanratec.eid.sdk.backend.protocols;

import com.lanratec.eid.sdk.backend.utils.Conversions;
import com.lanratec.eid.sdk.backend.utils.Loggable;

public class StatusCodeException extends Exception implements Loggable {

    private static final long serialVersionUID = 1L;


    private final StatusCode mStatusCode;


    public StatusCodeException(StatusCode statusCode) {
        this.mStatusCode = statusCode;
    }


    public StatusCodeException(String message) {
        super(message);
        this.mStatusCode = null;
    }


    public final StatusCode getStatusCode() {
        return this.mStatusCode;
    }


    @Override
    public String getMessage() {
        return this.toString();
    }


    @Override
    public String getLogTag() {
        return this.getClass().getSimpleName();
    }


    @Override
    public String toString() {
        // Uses super.getMessage rather than getMessage, because this class's getMessage calls
        // toString and would recurse without end.
        String msg = Conversions.join(this.mStatusCode, super.getMessage());
        return (msg != null) ? msg : this.getLogTag();
    }
}
