package com.lanratec.eid.sdk.backend.base;

import com.lanratec.eid.sdk.backend.protocols.StatusCode;
import com.lanratec.eid.sdk.backend.protocols.StatusCodeException;

/**
 * Status exception that contains a error code that represents a invalid parameter.
 */
public class ParameterError extends StatusCodeException {

    /**
     * Creates parameter error with certain status code.
     * @param statusCode status code.
     */
    public ParameterError(StatusCode statusCode) {
        // Keeps the given StatusCode for handlers of StatusCodeException.
        super(statusCode);
    }

    /**
     * Creates parameter error with certain message.
     * @param message message.
     */
    public ParameterError(String message) {
        // Message-only variant, for failures that carry no StatusCode.
        super(message);
    }
}
