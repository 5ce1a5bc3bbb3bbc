/*
 * Holds one session of the phone's asset security module and does the phone's half of its
 * cryptography. init copies the session values into a private SessionState, and
 * getAssetKeyStoreProxy exposes only two of its fields. getAesEncryptedIssueResponse creates the
 * phone random and stores the master key. getEncryptedPhoneRandom must follow it in the same
 * session, because it reads that random. Entry and display calls then rebuild a per-request key
 * from the stored master key through requestKey. finalizeSession wipes the session randoms, and
 * clear also wipes the stored values and forgets the asset.
 */
package com.lanratec.eid.sdk.backend.security;

import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import com.lanratec.eid.sdk.backend.assets.Asset;
import com.lanratec.eid.sdk.backend.utils.Conversions;
import com.lanratec.eid.sdk.managers.CryptoManager;
import com.lanratec.eid.sdk.security.SVMJNI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The asset security module of this phone. Each asset has an AES master key in the Android key
 * store, agreed at BIND: SHA-256 of the phone random (sent to the identity provider under its RSA
 * key), the server's 60-byte key block and the provider token. The keys of a request are the master
 * key's ECB encryption of SHA-256(provider token | request nonce | direction), direction 1 for
 * display and 2 for entry; entries are AES-CBC with an ECB tag of the last block appended. Assets
 * with SVM use the native SVM library with their unwrapped keys.
 */
final class AssetSecModImpl extends AbstractSecModule {

    /**
     * The direction byte is the last input hashed in requestKey, so the display key and the entry
     * key of the same nonce always differ.
     */
    private static final byte DISPLAY = 1;
    private static final byte ENTRY = 2;

    /** The master key is used for ECB derivations and may be checked with it. */
    private static final KeyProtection MASTER_KEY_PROTECTION = new KeyProtection.Builder(
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_ECB, KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE, KeyProperties.ENCRYPTION_PADDING_PKCS7)
            .setRandomizedEncryptionRequired(false)
            .build();

    /**
     * Owns private copies of the values given to init; clear zero-fills them before dropping them.
     */
    private final SessionState state = new SessionState();
    /**
     * Null until getAesEncryptedIssueResponse runs, and null again after finalizeSession or clear;
     * getEncryptedPhoneRandom refuses to work while it is null.
     */
    private byte[] phoneRandom;
    /**
     * Set by initAssetMasterKey and reset to null by clear.
     */
    private Asset asset;

    AssetSecModImpl(RootStore rootStore) {
        this.rootStore = rootStore;
    }

    @Override
    public void init(byte[] uuid, byte[] routingPK, byte[] transportKey, byte[] gemSMCRandom) throws AssetSecModError {
        // writeValueSecurely clones each array, so callers may wipe their own arrays after init; a
        // null argument throws NullPointerException at the clone.
        state.writeValueSecurely(AssetKeyStore.Field.UUID, uuid);
        state.writeValueSecurely(AssetKeyStore.Field.ROUTING_PUBLIC_KEY, routingPK);
        state.writeValueSecurely(AssetKeyStore.Field.TRANSPORT_KEY, transportKey);
        state.writeValueSecurely(AssetKeyStore.Field.SMC_RANDOM, gemSMCRandom);
    }

    @Override
    public void initAssetMasterKey(Asset asset) {
        this.asset = asset;
    }

    @Override
    public void clear() {
        // The stored copies are erased before the session randoms, so after clear a new init and a
        // new issue response are needed before any request.
        state.clear();
        finalizeSession();
        asset = null;
    }

    @Override
    public void finalizeSession() {
        // erase skips nulls, so this may run twice or before any session without failing; the
        // nulls written next make getEncryptedPhoneRandom refuse until a new issue response
        // exists.
        SecUtils.erase(phoneRandom, ephemeralKey);
        phoneRandom = null;
        ephemeralKey = null;
    }

    /** The session values other code may read: the uuid and the routing key. */
    @Override
    public AssetKeyStore getAssetKeyStoreProxy() {
        return new AssetKeyStoreProxy(state, EnumSet.of(AssetKeyStore.Field.UUID, AssetKeyStore.Field.ROUTING_PUBLIC_KEY));
    }

    @Override
    public void getEncryptedPhoneRandom(ByteBuffer outputByteBuffer, RSAPublicKey transportKey) throws GeneralSecurityException {
        // Only getAesEncryptedIssueResponse sets the random, so this call must come after it and
        // before finalizeSession or clear.
        if (phoneRandom == null) {
            throw new GeneralSecurityException("No issue response was built in this session");
        }
        Cipher cipher = Cipher.getInstance(RSA_ENCRYPTION);
        cipher.init(Cipher.ENCRYPT_MODE, transportKey);
        // The RSA output is as long as the key modulus; put throws BufferOverflowException when
        // the buffer has less room left.
        outputByteBuffer.put(cipher.doFinal(phoneRandom));
    }

    /** SHA-256 of the two randoms and the nonce, in the given mode's key length (32 bytes at most). */
    @Override
    public void getDerivedAesKeys(byte[] phoneRandom, byte[] gemSMCRandom, byte[] nonce, ByteBuffer outputByteBuffer,
                                  String mode) throws GeneralSecurityException {
        // The hash input is the phone random, then the SMC random, then the nonce.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(phoneRandom);
        digest.update(gemSMCRandom);
        // SHA-256 gives 32 bytes, so at most 32 are written: a buffer with 16 bytes left gets the
        // first 16, and one with 48 left gets all 32 and keeps 16 free.
        outputByteBuffer.put(digest.digest(nonce), 0, Math.min(32, outputByteBuffer.remaining()));
    }

    /**
     * The BIND answer: the session IV, then AES_ENCRYPTED_ISSUE_RESPONSE_LENGTH bytes encrypting the
     * server's key block, the provider token and the SHA-256 of the device public key under the new
     * master key, which is stored under masterKeyAlias; the device public key, when there is
     * one, stands after the 384 bytes that the phone random completes.
     */
    @Override
    public void getAesEncryptedIssueResponse(byte[] providerToken, byte[] sessionIv, byte[] serverKey, byte[] exchangeIv,
                                             ByteBuffer outputBuff, byte[] devicePublicKey, String masterKeyAlias) throws GeneralSecurityException {
        // A fresh random for each issue response; it stays in the field so getEncryptedPhoneRandom
        // can send it.
        phoneRandom = SecUtils.generateRandom(RAND_LENGTH);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(phoneRandom);
        digest.update(serverKey);
        // The 32-byte digest of phone random, key block and token is used as an AES-256 key, so
        // the server can derive the same key once it decrypts the phone random.
        byte[] masterKey = digest.digest(providerToken);
        SecretKey key = CryptoManager.INSTANCE.importAESKey(masterKeyAlias, masterKey, MASTER_KEY_PROTECTION);
        // Wipes the local digest output once the key has been imported.
        SecUtils.erase(masterKey);

        // The device public key is hashed even when empty, so the plaintext always ends in 32
        // digest bytes.
        byte[] plain = ByteBuffer.allocate(serverKey.length + providerToken.length + 32)
                .put(serverKey).put(providerToken).put(MessageDigest.getInstance("SHA-256").digest(devicePublicKey)).array();
        // With PKCS7 the ciphertext is the plaintext rounded up to whole 16-byte blocks, with a
        // full block added on an exact multiple: a 60-byte key block, a 20-byte token and 32
        // digest bytes make 112 bytes, which encrypt to 128.
        Cipher cipher = Cipher.getInstance(AES_SCHEME_WITH_PADDING);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(sessionIv));
        // The IV goes out in clear ahead of the ciphertext, because the server needs it to
        // decrypt.
        outputBuff.put(sessionIv);
        outputBuff.put(cipher.doFinal(plain));
        // The device key is written only when it is non-empty. The duplicate shares outputBuff's
        // content but has its own position, so the absolute offset set here, counted from index
        // zero, leaves outputBuff's position just after the ciphertext.
        if (devicePublicKey.length > 0) {
            ByteBuffer devicePart = outputBuff.duplicate();
            devicePart.position(RAND_LENGTH + AES_ENCRYPTED_ISSUE_RESPONSE_LENGTH + RSA_BLOCK_LENGTH);
            devicePart.put(devicePublicKey);
        }
    }

    @Override
    public void encryptWithEntryKey(boolean hasSVM, byte[] providerToken, byte[] iv, byte[] wrappedKey, byte[] data,
                                    ByteBuffer outBuf, String transformation, String masterKeyAlias) throws GeneralSecurityException {
        encryptWithEntryKey(hasSVM, providerToken, iv, wrappedKey, data, outBuf, transformation, masterKeyAlias, false);
    }

    /**
     * Encrypts data under the entry key of the request nonce wrappedKey with the IV iv, and appends
     * the tag; with SVM the native library encrypts under the unwrapped key wrappedKey.
     */
    @Override
    public void encryptWithEntryKey(boolean hasSVM, byte[] providerToken, byte[] iv, byte[] wrappedKey, byte[] data,
                                    ByteBuffer outBuf, String transformation, String masterKeyAlias, boolean legacyAes)
            throws GeneralSecurityException {
        // The SVM path uses neither providerToken, iv, transformation nor the master key, and it
        // appends no tag.
        if (hasSVM) {
            outBuf.put(SVMJNI.encryptWrapper(data, data.length, unwrapArbitraryKey(wrappedKey, true)));
            return;
        }
        SecretKey key = requestKey(masterKeyAlias, providerToken, wrappedKey, ENTRY);
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        // The output is the ciphertext followed by a 16-byte tag: 20 bytes of data give 32 bytes
        // of CBC ciphertext, and 48 bytes in all.
        byte[] encrypted = cipher.doFinal(data);
        outBuf.put(encrypted);
        // The tag is made under the same request key as the ciphertext, so the receiver checks it
        // with the key it already derived.
        outBuf.put(tag(key, encrypted));
    }

    /** With SVM the library uses the given key; without SVM the key comes from the master key alias. */
    @Override
    public void encryptWithEntryKey(boolean hasSVM, byte[] providerToken, byte[] iv, byte[] wrappedKey, byte[] data,
                                    ByteBuffer outBuf, String masterKeyAlias) throws GeneralSecurityException {
        // Same as the first overload, which passes AES_SCHEME_WITH_PADDING as the transformation.
        encryptWithEntryKey(hasSVM, providerToken, iv, wrappedKey, data, outBuf, AES_SCHEME_WITH_PADDING, masterKeyAlias, false);
    }

    /**
     * Gzips the biometric data and encrypts it under the channel key that data wraps, with a fresh
     * IV and an HMAC-SHA256 of IV and ciphertext: hex of IV | ciphertext | HMAC.
     */
    @Override
    public String gzipEncryptWithHmacKey(byte[] data, String additionalList) throws GeneralSecurityException {
        SecretKey key = new SecretKeySpec(deriveSecretKey(data).getEncoded(), "AES");
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Try-with-resources closes the gzip stream before zipped is read, which writes the gzip
        // trailer; reading before the close would give an incomplete stream.
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(additionalList.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
        Cipher cipher = Cipher.getInstance(AES_SCHEME_WITH_PADDING);
        // No IV is given, so the cipher generates a random one, which getIV reads back into the
        // first 16 bytes of sealed.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] sealed = ByteBuffer.allocate(16 + cipher.getOutputSize(zipped.size()))
                .put(cipher.getIV()).put(cipher.doFinal(zipped.toByteArray())).array();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getEncoded(), "HmacSHA256"));
        // Hex doubles each byte and the HMAC adds 32 bytes: a 16-byte IV with 32 bytes of
        // ciphertext gives 48 bytes, plus 32 of MAC, which is 160 characters.
        return Conversions.toHexString(sealed) + Conversions.toHexString(mac.doFinal(sealed));
    }

    @Override
    public void decryptWithDisplayKey(boolean hasSVM, byte[] providerToken, byte[] iv, byte[] wrappedKey, byte[] result,
                                      ByteBuffer displayInputBuff, String masterKeyAlias) throws GeneralSecurityException {
        decryptWithDisplayKey(hasSVM, providerToken, iv, wrappedKey, result, displayInputBuff, masterKeyAlias, false);
    }

    /**
     * Decrypts result with the IV iv under the display key of the request nonce wrappedKey; with
     * SVM the native library decrypts under the unwrapped key wrappedKey.
     */
    @Override
    public void decryptWithDisplayKey(boolean hasSVM, byte[] providerToken, byte[] iv, byte[] wrappedKey, byte[] result,
                                      ByteBuffer displayInputBuff, String masterKeyAlias, boolean legacyAes)
            throws GeneralSecurityException {
        // The native call is given the room left in displayInputBuff as its output limit.
        if (hasSVM) {
            displayInputBuff.put(SVMJNI.decryptWrapper(result, result.length, unwrapArbitraryKey(wrappedKey, true),
                    displayInputBuff.remaining()));
            return;
        }
        Cipher cipher = Cipher.getInstance(AES_SCHEME_WITH_PADDING);
        cipher.init(Cipher.DECRYPT_MODE, requestKey(masterKeyAlias, providerToken, wrappedKey, DISPLAY), new IvParameterSpec(iv));
        // doFinal strips the padding and throws BadPaddingException, a GeneralSecurityException,
        // when the key or data does not match.
        displayInputBuff.put(cipher.doFinal(result));
    }

    /** The key of one direction of a request, from the master key under alias. */
    private static SecretKey requestKey(String alias, byte[] providerToken, byte[] nonce, byte direction)
            throws GeneralSecurityException {
        SecretKey masterKey = CryptoManager.INSTANCE.getKey(alias);
        // A missing alias is reported here, rather than failing later inside cipher init.
        if (masterKey == null) {
            throw new GeneralSecurityException("No master key " + alias);
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(providerToken);
        digest.update(nonce);
        // SHA-256 of token, nonce and direction is 32 bytes, two whole AES blocks, which is what
        // ECB without padding needs. It encrypts to another 32 bytes, used as an AES-256 request
        // key.
        byte[] material = digest.digest(new byte[]{direction});
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, masterKey);
        return new SecretKeySpec(ecb.doFinal(material), "AES");
    }

    /** The ECB encryption of the last block of the ciphertext. */
    private static byte[] tag(SecretKey key, byte[] encrypted) throws GeneralSecurityException {
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, key);
        // The last 16 bytes of the ciphertext are used; a ciphertext shorter than 16 bytes makes
        // copyOfRange throw, which CBC output with padding never is.
        return ecb.doFinal(Arrays.copyOfRange(encrypted, encrypted.length - 16, encrypted.length));
    }

    /** The values of init, kept for this module's session only. */
    private static final class SessionState implements AssetKeyStore {
        /**
         * One value per field; a second write to a field replaces the first.
         */
        private final Map<Field, byte[]> values = new EnumMap<>(Field.class);

        @Override
        public void init() {
            values.clear();
        }

        @Override
        public synchronized void clear() {
            // Each value is zero-filled before the map drops it, so no copy stays readable in
            // memory held by this map.
            for (byte[] value : values.values()) {
                SecUtils.erase(value);
            }
            values.clear();
        }

        @Override
        public synchronized byte[] validateAndDecryptValue(Field f) throws AssetKeyStoreError {
            byte[] value = values.get(f);
            if (value == null) {
                throw new AssetKeyStoreError("No value for " + f);
            }
            // Callers get their own copy, which they may change or wipe without touching the
            // stored value.
            return value.clone();
        }

        @Override
        public synchronized void writeValueSecurely(Field f, byte[] value) {
            // Stores a copy, so the caller's array stays the caller's.
            values.put(f, value.clone());
        }

        @Override
        public synchronized boolean hasValue(Field f) {
            return values.containsKey(f);
        }

        @Override
        public boolean equalsValue(Field f, byte[] value) throws AssetKeyStoreError {
            // A missing field throws AssetKeyStoreError instead of returning false; a null value
            // or a length mismatch returns false.
            return SecUtils.equals(validateAndDecryptValue(f), value);
        }
    }
}
