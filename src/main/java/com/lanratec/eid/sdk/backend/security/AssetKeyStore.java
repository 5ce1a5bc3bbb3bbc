/*
 * Stores, checks and compares session values by Field. Reads go through validateAndDecryptValue
 * and writes through writeValueSecurely, and every operation, init and clear included, reports
 * failure as AssetKeyStoreError.
 */
package com.lanratec.eid.sdk.backend.security;

/**
 * Keeps the values of an asset security module's session, each under its field, so that only
 * what was written through it is read back.
 */
public interface AssetKeyStore {

    /** The values that AssetSecMod.init hands in. */
    enum Field {
        UUID,
        ROUTING_PUBLIC_KEY,
        TRANSPORT_KEY,
        SMC_RANDOM
    }

    void init() throws AssetKeyStoreError;

    void clear() throws AssetKeyStoreError;

    byte[] validateAndDecryptValue(Field f) throws AssetKeyStoreError;

    void writeValueSecurely(Field f, byte[] value) throws AssetKeyStoreError;

    boolean hasValue(Field f) throws AssetKeyStoreError;

    boolean equalsValue(Field f, byte[] value) throws AssetKeyStoreError;
}
