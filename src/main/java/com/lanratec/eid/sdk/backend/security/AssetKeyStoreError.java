/*
 * Checked exception that carries only a text message, with no cause.
 */
package com.lanratec.eid.sdk.backend.security;

public class AssetKeyStoreError extends Exception {

    public AssetKeyStoreError(String message) {
        super(message);
    }
}
