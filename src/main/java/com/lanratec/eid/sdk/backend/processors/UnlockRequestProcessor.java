/*
 * Turns an UNLOCK asset request into an encrypted reply that carries the user's two entered
 * values. validateRequest checks the request's action and payload length. handleRequest sends the
 * request to one of two processors, chosen by whether the asset has SVM. Each processor decrypts a
 * 16-byte secret from the payload with the display key, passes it and the stored PUK to the
 * InputSource, and packs the secret and the two returned strings into 48 bytes. It then encrypts
 * them with the entry key and frames the result with a version and a length, signed with the
 * device key when that is enabled. The InputSource must be set before any request is handled, and
 * a cancelled entry surfaces as InterruptedException.
 */
package com.lanratec.eid.sdk.backend.processors;

import com.lanratec.eid.sdk.backend.assets.ActionFilter;
import com.lanratec.eid.sdk.backend.assets.Asset;
import com.lanratec.eid.sdk.backend.assets.AssetRequest;
import com.lanratec.eid.sdk.backend.assets.IdentityProvider;
import com.lanratec.eid.sdk.backend.channels.Channel;
import com.lanratec.eid.sdk.backend.filters.Filter;
import com.lanratec.eid.sdk.backend.security.AssetSecMod;
import com.lanratec.eid.sdk.backend.utils.Conversions;
import com.lanratec.eid.sdk.backend.utils.Pair;
import com.lanratec.eid.sdk.managers.CryptoManager;
import com.lanratec.eid.sdk.utils.BackendLogger;
import com.lanratec.eid.sdk.utils.StringUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

/**
 * Processes an unlock request<br>
 * The secret in the request is decrypted with the display key, the user input obtained through the
 * {@link InputSource} is appended and the result is encrypted with the entry key and handed back to the request.<br>
 * An {@link InputSource} has to be set through {@link #setInputSource} before a request can be handled.
 */
public class UnlockRequestProcessor extends BaseProcessor {
    public static final int PUK_LENGTH = 8;
    /**
     * Matches only requests whose action is UNLOCK; validateRequest throws for anything else.
     */
    private static final Filter<AssetRequest> unlockFilter;
    /**
     * Written into the ciphertext buffer only in the SVM path, when the protocol version is 2 or
     * lower.
     */
    private static final byte[] requiredHeader = {0, 0, 0, (byte) 1};
    /**
     * Size of the IV read right after the 20-byte block in both layouts; the same IV is reused
     * unchanged to encrypt the reply.
     */
    public static final int IV_LENGTH = 16;
    /**
     * Stays null until setInputSource is called; both processors throw IllegalStateException while
     * it is null.
     */
    private InputSource inputSource;
    /**
     * Passed as the third argument to InputSource.share on every request; the array is held by
     * reference, so later changes made by the caller are seen here.
     */
    private char[] puk;
    /**
     * Decides the SVM route and supplies the wrapped keys, the master key alias and the device key
     * settings.
     */
    private final Asset asset;

    static {
        unlockFilter = new ActionFilter(AssetRequest.Action.UNLOCK);
    }

    /**
     * Stores the PUK and the asset for every later request; the InputSource is not set here and
     * must be provided through setInputSource.
     */
    public UnlockRequestProcessor(IdentityProvider identityProvider, AssetSecMod secMod, char[] puk, Channel channel, Asset asset) {
        super(identityProvider, secMod, channel);
        this.puk = puk;
        this.asset = asset;
    }

    /**
     * Sets the input source required to get the user input<br>
     * Important: There has to be an input source in order to process a request<br>
     *
     * @param inputSource input source to get the user input
     */
    public void setInputSource(InputSource inputSource) {
        this.inputSource = inputSource;
    }

    /**
     * Handles the request
     *
     * @param request {@link AssetRequest} to handle
     *
     * @return {@link AssetRequest}
     *
     * @throws GeneralSecurityException in case encryption or decryption fails
     * @throws InterruptedException     in case PIN entry is explicitly canceled
     */
    @Override
    final AssetRequest handleRequest(AssetRequest request) throws GeneralSecurityException, InterruptedException {
        // The route depends only on the asset, not on the payload, so the same processor handles
        // every request for a given asset.
        if (asset.hasSVM()) {
            return processSvmRequest(request);
        }
        return processNonSvmRequest(request);
    }

    @Override
    final void validateRequest(AssetRequest request) throws InvalidCardRequestException {
        if (!unlockFilter.contains(request)) {
            throw new InvalidCardRequestException("Expected a card request in " + unlockFilter);
        }
        byte[] payload = request.getPayload();
        if (payload == null) {
            throw new InvalidCardRequestException("Payload 'null' for request of type " + request.getAction());
        }
        BackendLogger.INSTANCE.i("Length: %s, Message: %s", payload.length, StringUtil.asHex(payload));
        int expectedLength;
        // With SVM, versions 3 and 4 accept 92 or 140 bytes and any other version needs exactly
        // 88; without SVM, versions 3 and 4 accept 92 or 140 and any other version needs 84. For
        // example, an SVM payload of 100 bytes with version byte 3 is given an expected length of
        // 140 and is refused. A payload shorter than four bytes throws
        // ArrayIndexOutOfBoundsException as soon as its fourth byte is read.
        if (asset.hasSVM()) {
            BackendLogger.INSTANCE.i("UNLOCK: Should do SVM");
            // the fourth byte carries the protocol version
            if (payload[3] == 3 || payload[3] == 4) {
                expectedLength = payload.length == 92 ? 92 : 140;
            } else {
                expectedLength = 88;
            }
        } else if (payload[3] == 3 || payload[3] == 4) {
            BackendLogger.INSTANCE.i("UNLOCK: Should not do SVM");
            expectedLength = payload.length == 92 ? 92 : 140;
        } else {
            BackendLogger.INSTANCE.i("UNLOCK: Should not do SVM (else)");
            expectedLength = 84;
        }
        if (request.getPayload().length != expectedLength) {
            throw new InvalidCardRequestException("Request of type " + request.getAction() + " has wrong length: "
                    + request.getPayload().length + " Expected length: " + expectedLength);
        }
    }

    /**
     * Rejects a missing InputSource before reading anything. It reads the layout, gets the secret
     * and the user input, and either accepts the request with the framed ciphertext, rejects it
     * with the input's reason, or throws on cancellation.
     */
    private AssetRequest processSvmRequest(AssetRequest request) throws GeneralSecurityException, InterruptedException {
        BackendLogger.INSTANCE.i("Processing SVM");
        if (inputSource == null) {
            throw new IllegalStateException("Cannot execute " + getLogTag() + " without means to get input");
        }
        ByteBuffer message = ByteBuffer.wrap(request.getPayload());
        BackendLogger.INSTANCE.w("message: %s, required: %s", StringUtil.asHex(message.array()), StringUtil.asHex(requiredHeader));
        byte[] header = message.array();
        byte[] versionBytes = new byte[4];
        byte[] reservedBytes = new byte[4];
        byte version;
        // Only the 92- and 140-byte layouts start with four version bytes and four reserved bytes.
        // For any other length, reading starts at offset 0 and the version is set to 1.
        switch (header.length) {
            case 92:
            case 140:
                message.get(versionBytes);
                message.get(reservedBytes);
                // The version is the last of the four version bytes, so 00 00 00 04 gives version
                // 4.
                version = versionBytes[versionBytes.length - 1];
                BackendLogger.INSTANCE.i("Setting version for length == 92 / 140, version: %s", StringUtil.asHex(versionBytes));
                break;
            case 88:
                BackendLogger.INSTANCE.i("Setting version for length == 88");
                versionBytes[versionBytes.length - 1] = 1;
                version = 1;
                break;
            default:
                versionBytes[versionBytes.length - 1] = 1;
                version = 1;
                break;
        }
        BackendLogger.INSTANCE.d("Protocol version: %s", version);

        AssetSecMod secMod = getAssetSecMod();
        IdentityProvider identityProvider = getIdentityProvider();

        // decrypt the payload using the display key
        message.get(new byte[20]);
        // The 20 bytes before the IV are skipped, since this path takes its keys from the asset. A
        // 92-byte payload is read in full (8 + 20 + 16 + 48); a 140-byte payload leaves 48 bytes
        // unread, and an 88-byte payload leaves 4.
        byte[] iv = new byte[IV_LENGTH];
        message.get(iv);
        byte[] payload = new byte[48];
        message.get(payload);
        final ByteBuffer decrypted = ByteBuffer.allocate(16);
        secMod.decryptWithDisplayKey(asset.hasSVM(), identityProvider.getToken().asBytes(), iv,
                asset.getWrappedKey(Asset.Key.AUTH, Asset.Direction.DISPLAY),
                payload, decrypted, asset.getMasterKeyAlias(), asset.isLegacyAesAsset());
        ((Buffer) decrypted).clear();
        byte[] decryptedSecret = new byte[16];
        decrypted.get(decryptedSecret);

        // Holds 16 bytes of secret followed by two 16-byte fields from the user's input, 48 bytes
        // in total.
        ByteBuffer plaintext = ByteBuffer.allocate(48);
        plaintext.put(decryptedSecret);
        // get the input from the user
        final Rejectable<Pair<String, String>, RejectionReason> pinAndPuk = new Rejectable<>();
        // share must fill pinAndPuk with either a pair of strings or a rejection; it receives the
        // decrypted secret and the stored PUK.
        inputSource.share(pinAndPuk, decryptedSecret, puk);
        Pair<String, String> pair = pinAndPuk.getValue();
        // Continues only with a pair and no rejection; a rejected entry or an empty value falls
        // through to the handling after this block.
        if (!pinAndPuk.isRejected() && pair != null) {
            plaintext.put(toPaddedBytes(pinAndPuk.getValue().fst));
            plaintext.put(toPaddedBytes(pinAndPuk.getValue().snd));

            ByteBuffer ciphertext;
            // Version byte 4 gets an 80-byte ciphertext buffer and every other version gets 84;
            // the whole array is used later, whatever the encrypt call writes.
            if (versionBytes[3] == 4) {
                BackendLogger.INSTANCE.i("Version 4: %s", StringUtil.asHex(versionBytes));
                ciphertext = ByteBuffer.allocate(80);
            } else {
                BackendLogger.INSTANCE.i("Version else: %s", StringUtil.asHex(versionBytes));
                ciphertext = ByteBuffer.allocate(84);
            }
            // encrypt the user input with the entry key
            secMod.encryptWithEntryKey(asset.hasSVM(),
                    identityProvider.getToken().asBytes(),
                    iv,
                    asset.getWrappedKey(Asset.Key.AUTH, Asset.Direction.ENTRY),
                    plaintext.array(),
                    ciphertext,
                    asset.getMasterKeyAlias());

            // Versions 1 and 2 get the header at the buffer's current position, wherever the
            // encrypt call left it, and the full backing array is accepted without framing.
            if (version <= 2) {
                // the card requires this header
                ciphertext.put(requiredHeader);
                request.accept(ciphertext.array());
                return request;
            }
            byte[] payloadWithoutVersion = ciphertext.array();

            final ByteBuffer versionBuffer = ByteBuffer.allocate(4);
            final ByteBuffer payloadLength = ByteBuffer.allocate(4);
            // Big-endian, as ByteBuffer writes by default; an 84-byte ciphertext gives 00 00 00
            // 54.
            payloadLength.putInt(payloadWithoutVersion.length);

            byte[] payloadToSend;
            // With the device key enabled, the version field is 4 whatever the incoming version
            // was. The 8-byte prefix plus ciphertext is passed to encryptEcKey, and its result is
            // appended, so the reply is 8 + ciphertext length + result length bytes.
            if (asset.isDeviceKeyEnabled()) {
                BackendLogger.INSTANCE.d("Device key is present");
                versionBuffer.putInt(4);
                byte[] payloadToSign = new byte[4 + 4 + payloadWithoutVersion.length];
                System.arraycopy(versionBuffer.array(), 0, payloadToSign, 0, 4);
                System.arraycopy(payloadLength.array(), 0, payloadToSign, 4, 4);
                System.arraycopy(payloadWithoutVersion, 0, payloadToSign, 8, payloadWithoutVersion.length);
                byte[] signature = CryptoManager.INSTANCE.encryptEcKey(payloadToSign, asset.getDeviceKeyAlias(), null, null);
                if (signature == null) {
                    throw new IllegalStateException("Device key sign did not work while it should.");
                }
                payloadToSend = new byte[payloadToSign.length + signature.length];
                System.arraycopy(payloadToSign, 0, payloadToSend, 0, payloadToSign.length);
                System.arraycopy(signature, 0, payloadToSend, payloadToSign.length, signature.length);
            } else {
                BackendLogger.INSTANCE.d("Device key NOT present");
                // Without the device key, the version field is 3 and the reply is just the prefix
                // and ciphertext, for example 4 + 4 + 80 = 88 bytes.
                versionBuffer.putInt(3);
                payloadToSend = new byte[4 + 4 + payloadWithoutVersion.length];
                System.arraycopy(versionBuffer.array(), 0, payloadToSend, 0, 4);
                System.arraycopy(payloadLength.array(), 0, payloadToSend, 4, 4);
                System.arraycopy(payloadWithoutVersion, 0, payloadToSend, 8, payloadWithoutVersion.length);
            }
            request.accept(payloadToSend);
            return request;
        }
        // Reached on a rejection or a missing pair. A rejection throws InterruptedException, while
        // no rejection with an empty value rejects the request with whatever reason the Rejectable
        // holds.
        if (pinAndPuk.isRejected()) {
            throw new InterruptedException("Pin entry was cancelled");
        }
        request.reject(pinAndPuk.getRejection());
        return request;
    }

    /**
     * Follows the same flow as the SVM path. Here the 20 bytes before the IV are the wrapped key
     * for both decryption and encryption, the encrypted secret is 32 bytes, and version 1 or 2
     * framing does not exist.
     */
    private AssetRequest processNonSvmRequest(AssetRequest request) throws GeneralSecurityException, InterruptedException {
        if (inputSource == null) {
            throw new IllegalStateException("Cannot execute " + getLogTag() + " without means to get input");
        }
        BackendLogger.INSTANCE.i("Processing NON-SVM");
        ByteBuffer message = ByteBuffer.wrap(request.getPayload());
        byte[] header = message.array();
        byte[] versionBytes = new byte[4];
        byte[] reservedBytes = new byte[4];
        // The version and reserved bytes are read only to move past them; the framing below does
        // not depend on them.
        switch (header.length) {
            case 92:
            case 140:
                message.get(versionBytes);
                message.get(reservedBytes);
                break;
            default:
                versionBytes[versionBytes.length - 1] = 1;
                break;
        }
        BackendLogger.INSTANCE.i("Message: %s", StringUtil.asHex(message.array()));
        AssetSecMod secMod = getAssetSecMod();
        IdentityProvider identityProvider = getIdentityProvider();

        // decrypt the payload using the display key
        byte[] wrappedKey = new byte[20];
        // This key comes from the payload itself, unlike the SVM path, which asks the asset for
        // separate display and entry keys.
        message.get(wrappedKey);
        byte[] iv = new byte[IV_LENGTH];
        message.get(iv);
        // A 92-byte payload has 76 bytes read (8 + 20 + 16 + 32); an 84-byte payload has 68 read,
        // leaving 16.
        byte[] payload = new byte[32];
        message.get(payload);
        final ByteBuffer decrypted = ByteBuffer.allocate(16);
        secMod.decryptWithDisplayKey(asset.hasSVM(), identityProvider.getToken().asBytes(), iv, wrappedKey, payload, decrypted,
                asset.getMasterKeyAlias(), asset.isLegacyAesAsset());
        ((Buffer) decrypted).clear();
        byte[] decryptedSecret = new byte[16];
        decrypted.get(decryptedSecret);

        ByteBuffer plaintext = ByteBuffer.allocate(48);
        plaintext.put(decryptedSecret);

        // get the input from the user
        final Rejectable<Pair<String, String>, RejectionReason> pinAndPuk = new Rejectable<>();
        inputSource.share(pinAndPuk, decryptedSecret, puk);
        Pair<String, String> pair = pinAndPuk.getValue();
        if (!pinAndPuk.isRejected() && pair != null) {
            plaintext.put(toPaddedBytes(pinAndPuk.getValue().fst));
            plaintext.put(toPaddedBytes(pinAndPuk.getValue().snd));

            // The transformation is named explicitly here. Under PKCS5 padding the 48-byte
            // plaintext encrypts to 64 bytes, but the whole 80-byte array is framed, and the
            // length field says 80.
            final ByteBuffer ciphertext = ByteBuffer.allocate(80);
            // encrypt the user input with the entry key
            secMod.encryptWithEntryKey(asset.hasSVM(), identityProvider.getToken().asBytes(), iv, wrappedKey, plaintext.array(),
                    ciphertext, "AES/CBC/PKCS5Padding", asset.getMasterKeyAlias(), asset.isLegacyAesAsset());
            byte[] payloadWithoutVersion = ciphertext.array();

            final ByteBuffer versionBuffer = ByteBuffer.allocate(4);
            final ByteBuffer payloadLength = ByteBuffer.allocate(4);
            payloadLength.putInt(payloadWithoutVersion.length);

            byte[] payloadToSend;
            if (asset.isDeviceKeyEnabled()) {
                BackendLogger.INSTANCE.d("Device key is present");
                versionBuffer.putInt(4);
                byte[] payloadToSign = new byte[4 + 4 + payloadWithoutVersion.length];
                System.arraycopy(versionBuffer.array(), 0, payloadToSign, 0, 4);
                System.arraycopy(payloadLength.array(), 0, payloadToSign, 4, 4);
                System.arraycopy(payloadWithoutVersion, 0, payloadToSign, 8, payloadWithoutVersion.length);
                byte[] signature = CryptoManager.INSTANCE.encryptEcKey(payloadToSign, asset.getDeviceKeyAlias(), null, null);
                if (signature == null) {
                    throw new IllegalStateException("Device key sign did not work while it should.");
                }
                payloadToSend = new byte[payloadToSign.length + signature.length];
                System.arraycopy(payloadToSign, 0, payloadToSend, 0, payloadToSign.length);
                System.arraycopy(signature, 0, payloadToSend, payloadToSign.length, signature.length);
            } else {
                BackendLogger.INSTANCE.d("Device key NOT present");
                versionBuffer.putInt(3);
                payloadToSend = new byte[4 + 4 + payloadWithoutVersion.length];
                System.arraycopy(versionBuffer.array(), 0, payloadToSend, 0, 4);
                System.arraycopy(payloadLength.array(), 0, payloadToSend, 4, 4);
                System.arraycopy(payloadWithoutVersion, 0, payloadToSend, 8, payloadWithoutVersion.length);
            }
            request.accept(payloadToSend);
            return request;
        }
        // A rejection means the entry was cancelled and surfaces as InterruptedException;
        // otherwise the request carries the Rejectable's reason back.
        if (pinAndPuk.isRejected()) {
            throw new InterruptedException("Pin entry was cancelled");
        }
        request.reject(pinAndPuk.getRejection());
        return request;
    }

    /**
     * Produces the 16-byte field that follows the secret in the plaintext; each of the two entered
     * strings goes through it.
     */
    private static byte[] toPaddedBytes(String value) {
        return Conversions.toAsciiZeroPaddedByteArray(value, 16);
    }

    /**
     * Routes a call to one of the operations of this class; the operation is chosen by {@code n1 + n2}.
     */
    public static Object dispatch(Object[] args, int key1, int key2, int seed) {
        // Casts the entries of args to the types each operation needs. Any Throwable, checked
        // ones included, is rethrown unchanged without being wrapped.
        try {
            // The case number is computed from key1, key2 and seed with integer and bitwise
            // arithmetic. Cases 2 and 4 both convert a string, and any number outside 1 to 5 calls
            // handleRequest. The arguments are cast without checks, so a wrong type throws
            // ClassCastException, which the catch rethrows as is.
            switch (51 * key1 + -49 * key2 + -50 * (key1 | seed) + 50 * (~(~key1 | ~key2 | seed) | ~(~key2 | ~seed | key1)) + 50 * (~(~key2 | ~seed) | ~(~key2 | key1) | ~(~seed | key1))) {
                case 1:
                    ((UnlockRequestProcessor) args[0]).validateRequest((AssetRequest) args[1]);
                    return null;
                case 2:
                case 4:
                    return toPaddedBytes((String) args[0]);
                case 3:
                    return ((UnlockRequestProcessor) args[0]).processSvmRequest((AssetRequest) args[1]);
                case 5:
                    return ((UnlockRequestProcessor) args[0]).processNonSvmRequest((AssetRequest) args[1]);
                default:
                    return ((UnlockRequestProcessor) args[0]).handleRequest((AssetRequest) args[1]);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable propagates unchanged; the return type only lets callers write throw
        // before the call.
        throw (T) thrown;
    }

    /**
     * Interface that must be implemented in order to get the user input in a secure manner
     */
    public interface InputSource {

        /**
         * Gets the input from the user
         *
         * @param result rejectable that contains either the entered values or some rejection reason
         */
        void share(Rejectable<Pair<String, String>, RejectionReason> result, byte[] entropy, char[] secret);
    }
}
