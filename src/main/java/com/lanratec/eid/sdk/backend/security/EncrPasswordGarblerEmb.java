/*
 * Supplies AES-GCM ciphers for the password file from key material computed once in the
 * constructor from the package name and the file name. Encryption and decryption build their
 * ciphers the same way, so the same context and file name always give the same key and nonce.
 */
package com.lanratec.eid.sdk.backend.security;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * For devices without an Android key store: encrypts the password file with AES-GCM under a key
 * embedded in the app, derived from its package and the file's name. GCM hands out nothing before
 * doFinal while decrypting, as the base class needs.
 */
public class EncrPasswordGarblerEmb extends EncrPasswordGarbler {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /** Length of the Base64 form of the 32-byte password. */
    private static final int LENGTH = 43;

    /**
     * 32 bytes from SHA-256, used as an AES-256 key.
     */
    private final byte[] keyMaterial;

    public EncrPasswordGarblerEmb(Context context, String fileName) {
        super(context, fileName);
        try {
            // Each file name gets its own key, the digest of the UTF-8 text "package/fileName".
            keyMaterial = MessageDigest.getInstance("SHA-256")
                    .digest((context.getPackageName() + "/" + fileName).getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            // SHA-256 is required on every Java platform, so the exception is not expected; it is
            // rethrown unchecked because the constructor declares none.
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected Cipher createEncryptCipher() throws GeneralSecurityException {
        return createCipher(Cipher.ENCRYPT_MODE);
    }

    @Override
    protected Cipher createDecryptCipher() throws GeneralSecurityException {
        return createCipher(Cipher.DECRYPT_MODE);
    }

    /** One password is written per file, so the nonce can be fixed. */
    private Cipher createCipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(keyMaterial, "AES"),
                new GCMParameterSpec(128, Arrays.copyOf(keyMaterial, 12)));
        return cipher;
    }

    @Override
    public int getLength() {
        return LENGTH;
    }
}
