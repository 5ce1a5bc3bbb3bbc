package com.lanratec.eid.sdk.backend.security;

import java.security.Signature;

/**
 * The Interface StaticKeyStore.
 */
public interface StaticKeyStore {

    /**
     * Verify with public key.
     *
     * @param fileBytes the file bytes
     * @param signature the signature
     * @return true, if successful
     */
    boolean verifyWithPublicKey(byte[] fileBytes, byte[] signature);
    /**
     * Gets the signature verifier.
     *
     * @param alias the alias
     * @return the signature verifier
     */
    Signature getSignatureVerifier(String alias);

}
