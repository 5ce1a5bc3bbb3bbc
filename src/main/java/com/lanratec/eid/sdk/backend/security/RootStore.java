package com.lanratec.eid.sdk.backend.security;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * Returns a SecretKey or Mac for a password and algorithm name.
 */
public interface RootStore {
    SecretKey getSecretKey(String password, String algorithm) throws GeneralSecurityException;

    Mac getMac(String password, String algorithm) throws GeneralSecurityException;
}
