/*
 * Supplies the RSA ciphers that the base class uses to encrypt and decrypt the password file, with
 * the key pair held in the Android key store under an alias equal to the file name. Encryption
 * reuses an existing pair or creates a 2048-bit pair on first use, so a password must have been
 * written before decryption can find the pair. Callers check isAvailable before choosing this
 * class.
 */
package com.lanratec.eid.sdk.backend.security;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;

import javax.crypto.Cipher;

/**
 * Encrypts the password file with an RSA key pair kept in the Android key store under the file's
 * name. RSA hands out nothing before doFinal, as the base class needs.
 */
public class EncrPasswordGarblerAks extends EncrPasswordGarbler {

    /**
     * Names both the security provider and the key store type.
     */
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /** Length of the Base64 form of the 32-byte password. */
    private static final int LENGTH = 43;

    private final String alias;

    public EncrPasswordGarblerAks(Context context, String fileName) {
        super(context, fileName);
        // Garblers built for the same file name share one key pair.
        this.alias = fileName;
    }

    public static boolean isAvailable() {
        // Only checks that the provider is registered; no key is created or loaded.
        return Security.getProvider(KEY_STORE) != null;
    }

    @Override
    protected Cipher createEncryptCipher() throws GeneralSecurityException {
        KeyStore keyStore = loadKeyStore();
        PublicKey publicKey;
        if (keyStore.containsAlias(alias)) {
            // Only the public key from the stored certificate is needed to encrypt.
            publicKey = keyStore.getCertificate(alias).getPublicKey();
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE);
            generator.initialize(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(2048)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build());
            // Generating through the key store's own generator stores the pair under alias, so
            // later calls take the branch above.
            publicKey = generator.generateKeyPair().getPublic();
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher;
    }

    @Override
    protected Cipher createDecryptCipher() throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The private key stays in the key store; the cipher works on a handle to it.
        cipher.init(Cipher.DECRYPT_MODE, (PrivateKey) loadKeyStore().getKey(alias, null));
        return cipher;
    }

    @Override
    public int getLength() {
        // 32 bytes are 256 bits, 42 full six-bit Base64 characters and one partial, so 43
        // characters without padding.
        return LENGTH;
    }

    private static KeyStore loadKeyStore() throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        try {
            // A key store must be loaded before it can be queried; the Android key store takes a
            // null parameter here.
            keyStore.load(null);
        } catch (java.io.IOException e) {
            throw new GeneralSecurityException(e);
        }
        return keyStore;
    }
}
