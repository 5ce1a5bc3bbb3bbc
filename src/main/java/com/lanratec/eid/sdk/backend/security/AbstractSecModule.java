/*
 * Provides shared cryptography for security modules: SHA256withRSA signature checks, AES-CBC
 * wrapping and unwrapping of keys under a wrapper key from the root store, and decryption of a
 * response under a one-time ephemeral key. A wrapped key is either the ciphertext alone or a
 * 16-byte IV followed by the ciphertext. The unwrap methods must be told which layout they get, or
 * infer it from the length. rootStore must be set before any wrap call, and ephemeralKey before
 * decryptBindSVMResponse, which clears it.
 */
package com.lanratec.eid.sdk.backend.security;

import com.lanratec.eid.sdk.backend.utils.Bytes;
import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Abstract class for AssetSecMod implementations.
 */
abstract class AbstractSecModule implements AssetSecMod, Loggable {
    /**
     * Supplies the AES key named WRAPPER_KEY that every wrap and unwrap method fetches.
     */
    protected RootStore rootStore;

    /**
     * One-time AES key, erased and nulled by decryptBindSVMResponse after a successful decrypt.
     */
    protected byte[] ephemeralKey;

    @Override
    public boolean verify(byte[] data, int offset, int length, byte[] signature, int signatureOffset, RSAPublicKey publicKey) throws SignatureException, NoSuchAlgorithmException, InvalidKeyException {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initVerify(publicKey);
        signer.update(data, offset, length);
        // Exactly 256 bytes are read from signatureOffset, the length of a 2048-bit RSA signature.
        return signer.verify(signature, signatureOffset, 128 * 2);
    }

    protected final SecretKey deriveSecretKey(byte[] wrappedKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKey key = rootStore.getSecretKey("WRAPPER_KEY", "AES");
        IvParameterSpec spec;
        byte[] keyData;
        // A 32-byte input carries no IV; otherwise the IV precedes the 32 wrapped bytes, as
        // wrapArbitraryKey puts it
        if (wrappedKey.length == 32) {
            spec = SecUtils.NULL_IV;
            keyData = wrappedKey;
        } else {
            spec = new IvParameterSpec(wrappedKey, 0, 16);
            keyData = Arrays.copyOfRange(wrappedKey, 16, 48);
        }
        cipher.init(Cipher.UNWRAP_MODE, key, spec);
        BackendLogger.INSTANCE.d("Unwrapping key");
        return (SecretKey) cipher.unwrap(keyData, "AES/CBC/PKCS5Padding", Cipher.SECRET_KEY);
    }

    @Override
    public byte[] wrapArbitraryKey(byte[] rawKey, boolean useIV) throws GeneralSecurityException {
        // With NoPadding, rawKey must be a whole number of 16-byte blocks. A 32-byte key gives 32
        // bytes out, or 48 with the IV.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKey key = rootStore.getSecretKey("WRAPPER_KEY", "AES");
        // Without an IV of its own the key is wrapped under NULL_IV, which unwrapping assumes
        if (useIV) {
            // With no IV given, the provider chooses one for encryption. getIV reads it back so it
            // can be prepended.
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, key, SecUtils.NULL_IV);
        }
        BackendLogger.INSTANCE.d("Wrapping key");
        if (useIV) {
            return Bytes.concatBytes(cipher.getIV(), cipher.doFinal(rawKey));
        }

        return cipher.doFinal(rawKey);
    }

    @Override
    public byte[] unwrapArbitraryKey(byte[] wrappedKey, boolean useIV) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKey key = rootStore.getSecretKey("WRAPPER_KEY", "AES");
        BackendLogger.INSTANCE.d("Unwrapping key");
        if (useIV) {
            // Mirrors wrapArbitraryKey: the first 16 bytes are the IV and the rest is ciphertext,
            // so a 48-byte input yields a 32-byte key.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(wrappedKey, 0, 16));
            return cipher.doFinal(wrappedKey, 16, wrappedKey.length - 16);
        }
        cipher.init(Cipher.DECRYPT_MODE, key, SecUtils.NULL_IV);
        return cipher.doFinal(wrappedKey);
    }

    @Override
    public byte[] decryptBindSVMResponse(byte[] encryptedResponse) throws GeneralSecurityException {
        if (ephemeralKey == null) {
            throw new GeneralSecurityException("Ephemeral should not be null");
        }
        SecretKey key = new SecretKeySpec(ephemeralKey, "AES/CBC/NoPadding");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // The response starts with a 16-byte IV. The remainder must be whole blocks, since no
        // padding is removed.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOfRange(encryptedResponse, 0, 16 /*block size*/)));
        byte[] decrypted = cipher.doFinal(Arrays.copyOfRange(encryptedResponse, 16 /*block size*/, encryptedResponse.length));
        // Erasure happens only after doFinal returns, so an exception leaves the key set.
        SecUtils.erase(ephemeralKey);
        ephemeralKey = null;
        return decrypted;
    }

    @Override
    public String getLogTag() {
        // Uses the concrete subclass name, so each module logs under its own tag.
        return getClass().getSimpleName();
    }
}
