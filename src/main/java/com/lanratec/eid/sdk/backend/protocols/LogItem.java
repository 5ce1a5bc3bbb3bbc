/*
 * Carries one log message: json() wraps it as {"message": text} for sending, and toString()
 * returns the text unchanged.
 */
package com.lanratec.eid.sdk.backend.protocols;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message for the server's log, sent by RemoteLogger.
 */
public class LogItem {
    private final String message;

    public LogItem(String message) {
        this.message = message;
    }

    public JSONObject json() throws JSONException {
        return new JSONObject().put("message", message);
    }

    @Override
    public String toString() {
        return message;
    }
}
