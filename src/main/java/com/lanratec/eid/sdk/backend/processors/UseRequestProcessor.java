package com.lanratec.eid.sdk.backend.processors;

import com.lanratec.eid.sdk.backend.assets.Asset;
import com.lanratec.eid.sdk.backend.assets.AssetRequest;
import com.lanratec.eid.sdk.backend.assets.IdentityProvider;
import com.lanratec.eid.sdk.backend.security.AssetSecMod;
import com.lanratec.eid.sdk.backend.utils.Conversions;
import com.lanratec.eid.sdk.managers.CryptoManager;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Handles a use request. It decrypts the payload with the display key, asks the PinSource for the
 * PIN, encrypts the answer with the entry key and frames it by version, signing it with the device
 * key if one is enabled.
 */
public final class UseRequestProcessor extends BaseProcessor {
    /**
     * Asked for the PIN when a use request is processed.
     */
    private PinSource pinSource;
    public static int ANDROID_INPUT_LENGTH;
    private static final int layoutIdFlag;
    private final Asset dataBinder;
    private static int stateIndex = 0;
    private static int stateRoot;

    public interface PinSource {
        void verifyPin(Rejectable<PinWithBiometrics, RejectionReason> action, byte[] pin, byte[] derivKey, byte[] iv, byte[] authDerivedKeyToken);
    }

    /**
     * Expects the processor at index 0 and the request at index 1. Anything thrown, checked or
     * not, leaves through rethrow.
     */
    private static Object processUseRequest(Object[] os) {
        try {
            UseRequestProcessor processor = (UseRequestProcessor) os[0];
            AssetRequest request = (AssetRequest) os[1];
            // stateIndex and stateRoot are shared counters; some branches depend on their parity
            int state = stateRoot + 61;
            stateIndex = state % 128;
            if (state % 2 != 0) {
                throw new NullPointerException();
            }
            // Checked before the payload is read, so a processor with no PinSource fails without
            // touching the request.
            if (processor.pinSource == null)
                throw new IllegalStateException(new StringBuilder("Cannot execute ").append(processor.getLogTag()).append(" without means to ask for DOWN_PIN").toString());
            // The buffer shares the payload array and starts at position 0. Every get below
            // advances that position, so the order of reads is the wire layout.
            ByteBuffer byteBuffer = ByteBuffer.wrap(request.getPayload());
            byte[] message = byteBuffer.array();
            BackendLogger.INSTANCE.i("Message length: %s", message.length);
            byte[] version = new byte[4];
            byte[] length = new byte[4];

            boolean v3 = false;
            int encryptedLength;
            int decryptedLength;
            int ivLength;

            // The payload length alone picks the layout. Every branch except the last first
            // consumes an 8-byte header: 4 bytes of version, then 4 bytes of length.
            if (message.length == ANDROID_INPUT_LENGTH + 8) {
                byteBuffer.get(version);
                byteBuffer.get(length);
                BackendLogger.INSTANCE.i("Version 3/4? " + Conversions.toHexString(version));
                stateRoot = (stateIndex + 71) % 128;

                encryptedLength = 80;
                decryptedLength = 64;
                ivLength = 32;
                stateIndex = (stateRoot + 89) % 128;
            } else if (message.length == ANDROID_INPUT_LENGTH + 56) {
                byteBuffer.get(version);
                byteBuffer.get(length);
                BackendLogger.INSTANCE.i("Version 3? " + Conversions.toHexString(version));

                encryptedLength = 128;
                decryptedLength = 112;
                ivLength = 32;
                v3 = true; // this is not the most appropriate name for this boolean but it indicates versions 3 and higher
            } else if (message.length == 140) {
                state = stateRoot + 5;
                stateIndex = state % 128;
                byteBuffer.get(version);
                byteBuffer.get(length);

                if (state % 2 == 0) {
                    encryptedLength = 96;
                    decryptedLength = 80;
                    ivLength = 48;
                } else {
                    encryptedLength = 85;
                    decryptedLength = 26;
                    ivLength = 67;
                }
                stateIndex = (stateRoot + 49) % 128;
            } else if (message.length == 156) {
                byteBuffer.get(version);
                byteBuffer.get(length);

                encryptedLength = 112;
                decryptedLength = 96;
                ivLength = 64;
                stateIndex = (stateRoot + 71) % 128;
            } else if (message.length == 188) {
                byteBuffer.get(version);
                byteBuffer.get(length);

                encryptedLength = 144;
                decryptedLength = 112;
                ivLength = 48;
                v3 = true; // this is not the most appropriate name for this boolean but it indicates versions 3 and higher
                stateIndex = (stateRoot + 55) % 128;
            } else if (message.length == 204) {
                stateIndex = (stateRoot + 97) % 128;
                byteBuffer.get(version);
                byteBuffer.get(length);

                encryptedLength = 160;
                decryptedLength = 128;
                ivLength = 64;
                v3 = true; // this is not the most appropriate name for this boolean but it indicates versions 3 and higher
                stateRoot = (stateIndex + 21) % 128;
            } else {
                // Version 1 has no header, so reads start at 0. Setting the last version byte to 1
                // keeps it out of the version 3 response framing below.
                version[3] = (byte) 1;

                BackendLogger.INSTANCE.i("Version 1");
                // These are the 4 bytes ending at ANDROID_INPUT_LENGTH. A payload shorter than
                // ANDROID_INPUT_LENGTH - 4 throws here.
                byte[] arrayToCheck = Arrays.copyOfRange(message, ANDROID_INPUT_LENGTH - 4, ANDROID_INPUT_LENGTH);

                if (Arrays.equals(arrayToCheck, svmMarker)) {
                    throw new IllegalStateException(new StringBuilder("Cannot execute ").append(processor.getLogTag()).append(" for SVM assets").toString());
                }

                encryptedLength = 80;
                decryptedLength = 64;
                ivLength = 32;
                stateIndex = (stateRoot + 89) % 128;
            }
            BackendLogger.INSTANCE.i("asset has svm: %s, is legacy aes: %s", processor.dataBinder.hasSVM(), processor.dataBinder.isLegacyAesAsset());

            byte[] salt = new byte[20];
            byte[] computedTAR = new byte[16];
            IdentityProvider keys = processor.getIdentityProvider();
            AssetSecMod asm = processor.getAssetSecMod();

            // After the header come a 20-byte salt, a 16-byte TAR and the encrypted keys. For 204
            // bytes that is 8 + 20 + 16 + 160 = 204, and for 140 it is 8 + 20 + 16 + 96 = 140. A
            // shorter payload throws BufferUnderflowException.
            byteBuffer.get(salt);
            byteBuffer.get(computedTAR);

            byte[] encryptedKeys = new byte[encryptedLength];
            byteBuffer.get(encryptedKeys);

            ByteBuffer decryptedKeys = ByteBuffer.allocate(decryptedLength);
            asm.decryptWithDisplayKey(processor.dataBinder.hasSVM(), keys.getToken().asBytes(), computedTAR, salt, encryptedKeys, decryptedKeys, processor.dataBinder.getMasterKeyAlias(), processor.dataBinder.isLegacyAesAsset());
            ((Buffer) decryptedKeys).clear();

            byte[] pin = new byte[16];
            byte[] IV = new byte[ivLength];
            byte[] salt2 = new byte[16];
            byte[] hmacSignature = new byte[32];

            // The decrypted layout is a 16-byte PIN, then the IV. From version 3 on it adds a
            // 16-byte salt and a 32-byte HMAC, for example 16 + 64 + 16 + 32 = 128 for the
            // 204-byte form. Otherwise salt2 and hmacSignature stay freshly allocated.
            decryptedKeys.get(pin);
            decryptedKeys.get(IV);
            if (v3) {
                stateIndex = (stateRoot + 91) % 128;
                decryptedKeys.get(salt2);
                decryptedKeys.get(hmacSignature);
                stateIndex = (stateRoot + 19) % 128;
            }

            // The first 16 bytes hold the PIN from the payload. In the non-biometric path the
            // other 16 take the dispatch result, and a longer result overflows.
            ByteBuffer plaintextBuffer = ByteBuffer.allocate(32);
            plaintextBuffer.put(pin);
            Rejectable<PinWithBiometrics, RejectionReason> action = new Rejectable<>();
            processor.pinSource.verifyPin(action, pin, IV, hmacSignature, salt2);
            // Read before the rejection check, so it may be null here.
            PinWithBiometrics pinWithBiometrics = action.getValue();
            boolean rejected = (Boolean) Rejectable.dispatch(new Object[]{action}, -1954807897 * 1648990543,
                    1954807897 * 1296050465, System.identityHashCode(action));
            if (!rejected) {
                stateRoot = (stateIndex + 1) % 128;
            }
            // Cancellation raises InterruptedException. Any other rejection is passed to the
            // request, and no response is built.
            if (rejected || pinWithBiometrics == null) {
                if ((Boolean) Rejectable.dispatch(new Object[]{action}, -1954807897 * 1648990543,
                        1954807897 * 1296050465, System.identityHashCode(action))) {
                    throw new InterruptedException("Pin entry was cancelled");
                }
                request.reject(action.getRejection());
                stateRoot = (stateIndex + 23) % 128;
            } else {
                state = stateIndex + 75;
                stateRoot = state % 128;
                if (state % 2 == 0) {
                    throw new NullPointerException();
                }

                int responseLength;
                boolean hasKeyIdentifier = pinWithBiometrics.getKeyIdentifier() != null;
                if (hasKeyIdentifier) {
                    stateIndex = (stateRoot + 101) % 128;
                }
                if (hasKeyIdentifier && pinWithBiometrics.getSignature() != null) {
                    stateIndex = (stateRoot + 53) % 128;
                    responseLength = ((Integer) dispatch(new Object[0], -2010982147 * 1766454793,
                            2010982147 * -1460145740, (int) System.currentTimeMillis())).intValue();
                    BackendLogger.INSTANCE.d("Length signature: %s, plaintextLengthBiometrics: %s, BIOMETRICS_INPUT_LENGTH: %s, responseLength: %s", pinWithBiometrics.getSignature().length, 152, 136, responseLength);
                    // The layout is PIN (16), sixteen 0xFF bytes, the key identifier, then the
                    // signature. The size assumes a 32-byte key identifier; a longer one overflows
                    // and a shorter one leaves zeros at the end.
                    plaintextBuffer = ByteBuffer.allocate(64 + pinWithBiometrics.getSignature().length);
                    plaintextBuffer.put(pin);
                    byte[] magicNumber = new byte[16];
                    Arrays.fill(magicNumber, (byte) 0xFF);
                    plaintextBuffer.put(magicNumber);
                    plaintextBuffer.put(pinWithBiometrics.getKeyIdentifier());
                    plaintextBuffer.put(pinWithBiometrics.getSignature());
                    stateRoot = (stateIndex + 23) % 128;
                } else {
                    plaintextBuffer.put((byte[]) dispatch(new Object[]{pinWithBiometrics.getPin()},
                            1121977381 * 354941548, -1121977381 * -2039110645, (int) System.currentTimeMillis()));
                    responseLength = 64;
                    stateRoot = (stateIndex + 15) % 128;
                }

                ByteBuffer encryptedResponse = ByteBuffer.allocate(responseLength);
                BackendLogger.INSTANCE.d("responseLength: %s", responseLength);

                // array() hands over the whole backing array, including any bytes left unfilled.
                asm.encryptWithEntryKey(processor.dataBinder.hasSVM(), keys.getToken().asBytes(), computedTAR, salt, plaintextBuffer.array(), encryptedResponse, "AES/CBC/PKCS5Padding", processor.dataBinder.getMasterKeyAlias(), processor.dataBinder.isLegacyAesAsset());
                byte[] dataToSend = encryptedResponse.array();
                // Framed responses are a 4-byte type, a 4-byte big-endian ciphertext length, then
                // the ciphertext.
                ByteBuffer finalInfo = ByteBuffer.allocate(4);
                ByteBuffer finalSize = ByteBuffer.allocate(4);
                finalSize.putInt(dataToSend.length);

                byte[] returnMessage;
                // The device key takes precedence over the request version. Type 4 adds an EC
                // signature over the framed bytes.
                if (processor.dataBinder.isDeviceKeyEnabled()) {
                    stateIndex = (stateRoot + 27) % 128;
                    BackendLogger.INSTANCE.d("Trying to use device key");

                    finalInfo.putInt(4);
                    byte[] message2Sign = new byte[8 + dataToSend.length];

                    System.arraycopy(finalInfo.array(), 0, message2Sign, 0, 4);
                    System.arraycopy(finalSize.array(), 0, message2Sign, 4, 4);
                    System.arraycopy(dataToSend, 0, message2Sign, 8, dataToSend.length);

                    byte[] signature = CryptoManager.INSTANCE.encryptEcKey(message2Sign, processor.dataBinder.getDeviceKeyAlias(), null, null);
                    // A null signature aborts rather than sending the response unsigned.
                    if (signature == null) {
                        throw new IllegalStateException("Device key sign did not work while it should.");
                    }
                    returnMessage = new byte[message2Sign.length + signature.length];
                    System.arraycopy(message2Sign, 0, returnMessage, 0, message2Sign.length);
                    System.arraycopy(signature, 0, returnMessage, message2Sign.length, signature.length);
                    stateIndex = (stateRoot + 71) % 128;
                } else {
                    BackendLogger.INSTANCE.d("Device key not present");

                    // Only version byte 3 gets the framed form. Version 1, and any other header
                    // value, send the bare ciphertext.
                    if (version[3] == (byte) 3) {
                        stateRoot = (stateIndex + 1) % 128;
                        BackendLogger.INSTANCE.d("doing v3 response");

                        finalInfo.putInt(3);
                        returnMessage = new byte[8 + dataToSend.length];

                        System.arraycopy(finalInfo.array(), 0, returnMessage, 0, 4);
                        System.arraycopy(finalSize.array(), 0, returnMessage, 4, 4);
                        System.arraycopy(dataToSend, 0, returnMessage, 8, dataToSend.length);
                        stateIndex = (stateRoot + 43) % 128;
                    } else {
                        BackendLogger.INSTANCE.d("doing v1 response");
                        returnMessage = new byte[dataToSend.length];
                        System.arraycopy(dataToSend, 0, returnMessage, 0, dataToSend.length);
                        stateRoot = (stateIndex + 89) % 128;
                    }
                }
                // The biometric data is attached before accept, and it uses the same value that
                // was checked for null above.
                request.setBiometricData(asm.gzipEncryptWithHmacKey(processor.mChannel.getWrappedKey(), action.getValue().getBiometrics()));
                request.accept(returnMessage);
                stateRoot = (stateIndex + 43) % 128;
            }
            stateRoot = (stateIndex + 87) % 128;
            return request;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
}
