/*
 * Sends application messages to the server of a domain over HTTP. Once the channel is registered,
 * each message is wrapped by the DomainSecMod, and the manager's state is saved after each
 * exchange. Registration runs in two steps through dispatch: the request step stores the code on
 * the channel, and the response step uses and clears it, so the steps must run in that order on
 * the same Channel. Auto-activation is a separate pair: createAutoActivateRequest makes and keeps
 * a key that handleAutoActivateResponse decrypts with and then erases. send is synchronized, so
 * exchanges on one channel never overlap.
 */
package com.lanratec.eid.sdk.backend.channels;

import android.content.Context;

import com.lanratec.eid.sdk.backend.security.SecUtils;
import com.lanratec.eid.sdk.backend.utils.Bytes;
import com.lanratec.eid.sdk.backend.utils.Conversions;
import com.lanratec.eid.sdk.backend.utils.Indexable;
import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.backend.utils.Token;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A channel to the server of its domain. Each message is one HTTP POST to the domain's address:
 * the channel's uuid, then the message (command and payload) as it is, before registration, or as
 * DomainSecMod protects it; the answer comes back the same way, framed as
 * ApplicationMessage.fromBytes reads it.
 */
public class Channel implements Indexable<Token>, Loggable {

    /**
     * Passed to the sec mod on every protect, unprotect and registration call, and reachable
     * within the package through getState.
     */
    private final ChannelState state;
    private final DomainSecMod secMod;

    /** The registration code between the request and the answer of a registration. */
    private byte[] registrationCode;

    /** The key the answer to an auto-activation request comes under. */
    private byte[] autoActivateKey;

    Channel(ChannelState state, DomainSecMod secMod) {
        this.state = state;
        this.secMod = secMod;
    }

    /**
     * Sends the message and returns the answer. With a manager and a context, the state of a
     * registered channel is saved after each exchange, as its chain moved on.
     */
    public synchronized ApplicationMessage send(ChannelManager channelManager, Context context, ApplicationMessage message)
            throws IOException, ChannelException {
        // The message goes to its hex form and back to bytes, giving the command and payload as
        // toHexString lays them out.
        byte[] plain = Conversions.toByteArray(message.toHexString());
        boolean registered = isRegistered();
        byte[] body;
        try {
            // A crypto failure while protecting is raised as ChannelCompromise, not as an I/O
            // error.
            body = registered ? secMod.protect(state, plain) : plain;
        } catch (GeneralSecurityException e) {
            throw new ChannelCompromise(e);
        }
        byte[] answer = post(Bytes.concatBytes(state.token.asBytes(), body));
        // unprotect receives the protected request body as well as the answer.
        byte[] frame = registered ? secMod.unprotect(state, body, answer) : answer;
        // The state is saved after unprotect but before parsing, so it is kept even when the
        // answer frame then fails to parse.
        if (registered && channelManager != null && context != null) {
            channelManager.save(context);
        }
        try {
            return ApplicationMessage.fromBytes(frame);
        } catch (IllegalArgumentException e) {
            throw new ChannelException(e);
        }
    }

    private byte[] post(byte[] body) throws IOException {
        // Each message opens a new connection, reading the address from the domain every time.
        HttpURLConnection connection = (HttpURLConnection) new URL(state.domain.getAddress()).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Any status of 400 or higher fails before the body is read, with a message such as
            // "... answered 500"; lower codes are read as an answer.
            if (connection.getResponseCode() >= 400) {
                throw new IOException(state.domain.getAddress() + " answered " + connection.getResponseCode());
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                // Reads in 4096-byte chunks until the end of the stream, so an empty body gives an
                // empty array.
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    answer.write(buffer, 0, n);
                }
            }
            return answer.toByteArray();
        } finally {
            // Disconnecting in finally releases the connection on the error paths too.
            connection.disconnect();
        }
    }

    /** Registered once the server gave it its uuid. */
    public boolean isRegistered() {
        // Needs both an assigned token and a chain hash; a channel that has only one of them still
        // sends without protection.
        return !ChannelState.emptyToken.equals(state.token) && state.chainHash != null;
    }

    public String getLabel() {
        return state.domain.getLabel();
    }

    /** Each exchange is a request of its own, so nothing stays open. */
    public void close() throws IOException {
    }

    /** The channel's uuid, which is the token of its asset. */
    @Override
    public Token getToken() {
        return state.token;
    }

    /** The channel key, wrapped under the root store. */
    public byte[] getWrappedKey() {
        return state.wrappedChannelKey;
    }

    ChannelState getState() {
        return state;
    }

    /** A fresh key for the answer, under the domain's RSA key. */
    public byte[] createAutoActivateRequest() throws GeneralSecurityException {
        // 32 random bytes, an AES-256 key, kept on the channel until the answer arrives.
        autoActivateKey = SecUtils.generateRandom(32);
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // Uses the OAEP parameters that DomainSecModImpl defines, under the domain's public key.
        cipher.init(Cipher.ENCRYPT_MODE, state.domain.getPublicKey(), DomainSecModImpl.OAEP_SHA256);
        return cipher.doFinal(autoActivateKey);
    }

    /** The answer, IV | AES-CBC under the key of the request, decrypted. */
    public byte[] handleAutoActivateResponse(byte[] response) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The first 16 bytes are the IV and the rest is the ciphertext. An answer shorter than 16
        // bytes, or one handled before any request, fails here.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(autoActivateKey, "AES"), new IvParameterSpec(response, 0, 16));
        byte[] plain = cipher.doFinal(response, 16, response.length - 16);
        // The key goes to SecUtils.erase only after a successful decrypt; a failed decrypt throws
        // before this line.
        SecUtils.erase(autoActivateKey);
        return plain;
    }

    private static Object registrationRequest(Object[] args) throws GeneralSecurityException {
        Channel channel = (Channel) args[0];
        // The code is kept on the channel because the response step needs the same code.
        channel.registrationCode = (byte[]) args[1];
        return channel.secMod.createRegistrationRequest(channel.state, channel.registrationCode);
    }

    private static Object registrationResponse(Object[] args) throws ChannelCompromise {
        Channel channel = (Channel) args[0];
        channel.secMod.acceptRegistrationResponse(channel.state, channel.registrationCode, (byte[]) args[1]);
        // Cleared only once the answer is accepted; if acceptRegistrationResponse throws, the code
        // stays.
        channel.registrationCode = null;
        return null;
    }

    /**
     * Routes a registration step; the step is chosen by {@code first + second}: 0 builds the request
     * from the code's ASCII bytes, 3 takes in the server's answer.
     */
    public static Object dispatch(Object[] args, int key1, int key2, int seed) {
        try {
            // Only the sum of the two keys counts: keys 1 and 2 add up to 3 and select the
            // response step, as 0 and 3 do. Any other sum throws IllegalArgumentException.
            switch (key1 + key2) {
                case 0:
                    return registrationRequest(args);
                case 3:
                    return registrationResponse(args);
                default:
                    throw new IllegalArgumentException("No channel operation " + (key1 + key2));
            }
        } catch (Throwable thrown) {
            // Every throwable, checked ones included, is rethrown as it is, neither declared nor
            // wrapped, so callers see the original GeneralSecurityException or ChannelCompromise.
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, which lets a checked exception leave a method that
        // declares none.
        throw (T) thrown;
    }

    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }
}
