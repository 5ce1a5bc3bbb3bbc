/*
 * Checked exception built from either a text message or an underlying cause.
 */
package com.lanratec.eid.sdk.backend.security;

public class AssetSecModError extends Exception {

    public AssetSecModError(String message) {
        super(message);
    }


    public AssetSecModError(Throwable cause) {
        super(cause);
    }
}
