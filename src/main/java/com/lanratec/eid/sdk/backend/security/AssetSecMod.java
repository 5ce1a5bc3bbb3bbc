/*
 * Declares the cryptographic operations of an asset security module, together with the fixed byte
 * sizes and cipher transformation names that go with them. Setup goes through init, which takes
 * identifier, routing key, transport key and random bytes and reports failure as AssetSecModError.
 * The other operations report failure through GeneralSecurityException or its subclasses. Most of
 * them write their output into a ByteBuffer supplied by the caller, while the rest return new byte
 * arrays or a string.
 */
package com.lanratec.eid.sdk.backend.security;

import com.lanratec.eid.sdk.backend.assets.Asset;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;

public interface AssetSecMod {


    int RAND_LENGTH = 16;
    int HASH_LENGTH = 20;
    /**
     * Equals RAND_LENGTH, 16 bytes, four fewer than HASH_LENGTH.
     */
    int EFFECTIVE_HASH_LENGTH = RAND_LENGTH;
    int TRANSPORT_KEY_LENGTH = 16;
    /**
     * A 256-byte RSA block or signature matches a 2048-bit modulus, since 256 × 8 = 2048.
     */
    int RSA_BLOCK_LENGTH = 256;
    int RSA_SIGN_LENGTH = 256;
    int PUBLIC_KEY_HASH_LENGTH = 20;
    int UUID_LENGTH = 16;
    int PIN_LENGTH = 16;
    int KEY_COUNT = 6;
    /**
     * 112 is seven 16-byte AES blocks, which fits the block-multiple rule of the NoPadding scheme
     * below.
     */
    int AES_ENCRYPTED_ISSUE_RESPONSE_LENGTH = 112;
    /**
     * With NoPadding, CBC input must already be a multiple of 16 bytes, or the cipher fails.
     */
    String AES_SCHEME = "AES/CBC/NoPadding";
    /**
     * PKCS5 padding always adds 1 to 16 bytes, e.g. 20 bytes of input encrypt to 32 and 32 bytes
     * encrypt to 48.
     */
    String AES_SCHEME_WITH_PADDING = "AES/CBC/PKCS5Padding";
    /**
     * OAEP with SHA-1 on a 256-byte block leaves room for at most 256 − 2×20 − 2 = 214 bytes of
     * plaintext.
     */
    String RSA_ENCRYPTION = "RSA/None/OAEPWithSHA1AndMGF1Padding";
    String RSA_SIGNATURE = "SHA256withRSA";


    /**
     * The only operation whose failure is reported as AssetSecModError rather than as a
     * GeneralSecurityException.
     */
    void init(
            byte[] uuid, byte[] routingPK,
            byte[] transportKey, byte[] gemSMCRandom
    ) throws AssetSecModError;


    void initAssetMasterKey(Asset asset);


    void clear();


    void finalizeSession();


    AssetKeyStore getAssetKeyStoreProxy();


    void getEncryptedPhoneRandom(ByteBuffer outputByteBuffer, RSAPublicKey transportKey)
            throws GeneralSecurityException;


    void getDerivedAesKeys(
            byte[] phoneRandom, byte[] gemSMCRandom, byte[] nonce,
            ByteBuffer outputByteBuffer, String mode
    )
            throws GeneralSecurityException;


    void getAesEncryptedIssueResponse(
            byte[] providerToken, byte[] sessionIv, byte[] serverKey,
            byte[] exchangeIv, ByteBuffer outputBuff, byte[] devicePublicKey,
            String masterKeyAlias
    )
            throws GeneralSecurityException;


    byte[] decryptBindSVMResponse(byte[] encryptedResp)
            throws GeneralSecurityException;


    /**
     * The three overloads differ only in whether the transformation and the legacyAes flag are
     * passed, so the shorter forms leave those choices to the implementation.
     */
    void encryptWithEntryKey(
            boolean hasSVM, byte[] providerToken, byte[] iv, byte[] wrappedKey,
            byte[] data,
            ByteBuffer outBuf,
            String transformation, String masterKeyAlias
    )
            throws GeneralSecurityException;


    void encryptWithEntryKey(
            boolean hasSVM, byte[] providerToken, byte[] iv, byte[] wrappedKey,
            byte[] data,
            ByteBuffer outBuf,
            String transformation, String masterKeyAlias, boolean legacyAes
    )
            throws GeneralSecurityException;


    void encryptWithEntryKey(
            boolean hasSVM, byte[] providerToken, byte[] iv, byte[] wrappedKey,
            byte[] data,
            ByteBuffer outBuf,
            String masterKeyAlias
    )
            throws GeneralSecurityException;


    String gzipEncryptWithHmacKey(byte[] data, String additionalList)
            throws GeneralSecurityException;


    void decryptWithDisplayKey(
            boolean hasSVM, byte[] providerToken, byte[] iv, byte[] wrappedKey,
            byte[] result, ByteBuffer displayInputBuff, String masterKeyAlias
    )
            throws GeneralSecurityException;


    /**
     * Adds the same legacyAes flag that the matching encryptWithEntryKey overload takes.
     */
    void decryptWithDisplayKey(
            boolean hasSVM, byte[] providerToken, byte[] iv, byte[] wrappedKey,
            byte[] result, ByteBuffer displayInputBuff, String masterKeyAlias,
            boolean legacyAes
    )
            throws GeneralSecurityException;


    byte[] wrapArbitraryKey(byte[] rawKey, boolean useIV)
            throws GeneralSecurityException;


    /**
     * Counterpart of wrapArbitraryKey, and it takes the same useIV flag.
     */
    byte[] unwrapArbitraryKey(byte[] wrappedKey, boolean useIV)
            throws GeneralSecurityException;


    /**
     * Checks data from offset for length bytes; the signature is read from signatureOffset in its
     * own array and takes no length argument.
     */
    boolean verify(
            byte[] data, int offset, int length, byte[] signature, int signatureOffset,
            RSAPublicKey publicKey
    )
            throws SignatureException, NoSuchAlgorithmException, InvalidKeyException;
}
