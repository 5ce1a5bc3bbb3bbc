package com.lanratec.eid.sdk.backend.security;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * Returns a SecretKey or Mac for an alias and algorithm name.
 */
public interface RootStore {
    SecretKey getSecretKey(String alias, String algorithm) throws GeneralSecurityException;

    Mac getMac(String alias, String algorithm) throws GeneralSecurityException;
}
