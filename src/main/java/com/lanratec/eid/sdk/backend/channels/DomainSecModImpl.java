/*
 * Implements DomainSecMod with AES-CBC, HMAC-SHA256 and RSA-OAEP. The state holds both keys only
 * wrapped under the root store's WRAPPER_KEY, so every call unwraps them again through the root
 * store. protect MACs the chain hash with each request and unprotect MACs the request's MAC with
 * the answer, so each answer is tied to its request and, through the chain, to all earlier
 * exchanges.
 */
package com.lanratec.eid.sdk.backend.channels;

import com.lanratec.eid.sdk.backend.security.RootStore;
import com.lanratec.eid.sdk.backend.security.SecUtils;
import com.lanratec.eid.sdk.backend.utils.Bytes;
import com.lanratec.eid.sdk.backend.utils.Token;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Channel keys are 32 random bytes each, wrapped as IV | AES-CBC under the root store's wrapper
 * key. The registration request is RSA-OAEP of channel key | MAC key | code; the answer is uuid |
 * server random | HMAC(MAC key, uuid | server random | code), and the chain starts at
 * SHA-256(uuid | server random).
 */
final class DomainSecModImpl implements DomainSecMod {

    private static final String WRAPPER_KEY = "WRAPPER_KEY";
    private static final String OAEP = "RSA/ECB/OAEPPadding";
    /** SHA-256 for the digest and for MGF1, named, as providers differ in their defaults. */
    static final OAEPParameterSpec OAEP_SHA256 = new OAEPParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
    /**
     * 32 bytes: two whole AES blocks for the unpadded wrap, and the HMAC-SHA256 tag length that
     * unprotect splits off.
     */
    private static final int KEY_LENGTH = 32;

    private final RootStore rootStore;

    DomainSecModImpl(RootStore rootStore) {
        this.rootStore = rootStore;
    }

    @Override
    public byte[] createRegistrationRequest(ChannelState state, byte[] code) throws GeneralSecurityException {
        byte[] channelKey = SecUtils.generateRandom(KEY_LENGTH);
        byte[] macKey = SecUtils.generateRandom(KEY_LENGTH);
        state.wrappedChannelKey = wrap(channelKey);
        // The MAC key is stored in masterWrappedChannelKey, which mac() unwraps.
        state.masterWrappedChannelKey = wrap(macKey);
        Cipher cipher = Cipher.getInstance(OAEP);
        cipher.init(Cipher.ENCRYPT_MODE, state.domain.getPublicKey(), OAEP_SHA256);
        // 64 key bytes plus the code; with a 2048-bit RSA key, OAEP with SHA-256 takes at most 190
        // bytes, leaving 126 for the code.
        byte[] request = cipher.doFinal(ByteBuffer.allocate(2 * KEY_LENGTH + code.length)
                .put(channelKey).put(macKey).put(code).array());
        SecUtils.erase(channelKey, macKey);
        return request;
    }

    @Override
    public void acceptRegistrationResponse(ChannelState state, byte[] code, byte[] response) throws ChannelCompromise {
        try {
            // Exactly uuid, 32-byte server random and 32-byte HMAC, 80 bytes with a 16-byte uuid;
            // other lengths are refused before any MAC work.
            if (response.length != Token.LENGTH + 2 * KEY_LENGTH) {
                throw new ChannelCompromise("Registration answer of length " + response.length);
            }
            byte[] signed = Arrays.copyOfRange(response, 0, Token.LENGTH + KEY_LENGTH);
            Mac mac = mac(state);
            mac.update(signed);
            // HMAC over uuid, server random and then the code sent, compared with the final 32
            // bytes.
            if (!SecUtils.equals(mac.doFinal(code), Arrays.copyOfRange(response, signed.length, response.length))) {
                throw new ChannelCompromise("Registration answer is not from the domain");
            }
            // Set only after the MAC holds, so a forged answer leaves the state as it was.
            state.token = new Token(Arrays.copyOf(response, Token.LENGTH));
            state.chainHash = MessageDigest.getInstance("SHA-256").digest(signed);
        } catch (GeneralSecurityException e) {
            throw new ChannelCompromise(e);
        }
    }

    @Override
    public byte[] protect(ChannelState state, byte[] message) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(unwrap(state.wrappedChannelKey), "AES"));
        byte[] sealed = Bytes.concatBytes(cipher.getIV(), cipher.doFinal(message));
        Mac mac = mac(state);
        // The chain hash is MACed but not sent, so the tag matches only if the server holds the
        // same hash; protect does not move the chain.
        mac.update(state.chainHash);
        return Bytes.concatBytes(sealed, mac.doFinal(sealed));
    }

    @Override
    public byte[] unprotect(ChannelState state, byte[] request, byte[] answer) throws ChannelCompromise {
        try {
            // Smallest answer: 16-byte IV, one cipher block (padding always gives at least one),
            // and the 32-byte MAC.
            if (answer.length < 16 + 16 + KEY_LENGTH) {
                throw new ChannelCompromise("Answer too short to be protected");
            }
            byte[] requestMac = Arrays.copyOfRange(request, request.length - KEY_LENGTH, request.length);
            byte[] sealed = Arrays.copyOfRange(answer, 0, answer.length - KEY_LENGTH);
            byte[] answerMac = Arrays.copyOfRange(answer, sealed.length, answer.length);
            Mac mac = mac(state);
            mac.update(requestMac);
            // Checked before decrypting, so a changed ciphertext never reaches the cipher.
            if (!SecUtils.equals(mac.doFinal(sealed), answerMac)) {
                throw new ChannelCompromise("MAC of the answer does not match");
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(unwrap(state.wrappedChannelKey), "AES"),
                    new IvParameterSpec(sealed, 0, 16));
            byte[] message = cipher.doFinal(sealed, 16, sealed.length - 16);
            // The chain moves to SHA-256(request MAC | answer MAC) only once decryption succeeded;
            // a failed answer leaves it unchanged.
            state.chainHash = MessageDigest.getInstance("SHA-256").digest(Bytes.concatBytes(requestMac, answerMac));
            return message;
        } catch (GeneralSecurityException e) {
            throw new ChannelCompromise(e);
        }
    }

    private Mac mac(ChannelState state) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(unwrap(state.masterWrappedChannelKey), "HmacSHA256"));
        return mac;
    }

    private byte[] wrap(byte[] key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, rootStore.getSecretKey(WRAPPER_KEY, "AES"));
        // The fresh random IV is kept in front, giving 16 + 32 = 48 bytes per wrapped key.
        return Bytes.concatBytes(cipher.getIV(), cipher.doFinal(key));
    }

    private byte[] unwrap(byte[] wrapped) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, rootStore.getSecretKey(WRAPPER_KEY, "AES"), new IvParameterSpec(wrapped, 0, 16));
        return cipher.doFinal(wrapped, 16, wrapped.length - 16);
    }
}
