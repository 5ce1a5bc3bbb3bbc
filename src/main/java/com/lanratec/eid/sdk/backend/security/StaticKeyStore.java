package com.lanratec.eid.sdk.backend.security;

import java.security.Signature;

/**
 * The Interface StaticKeyStore.
 */
public interface StaticKeyStore {

    /**
     * Verify with public key.
     *
     * @param file_bytes the file_bytes
     * @param signature the signature
     * @return true, if successful
     */
    boolean verifyWithPublicKey(byte[] file_bytes,byte[] signature);
    /**
     * Gets the signature verifier.
     *
     * @param alias the alias
     * @return the signature verifier
     */
    Signature getSignatureVerifier(String alias);

}
