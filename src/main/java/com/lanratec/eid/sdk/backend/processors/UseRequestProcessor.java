/*
 * Handles the use step of an asset request whose action is one of authenticate, sign, sign CSR,
 * sign batch, DA sign, DA sign batch or DA decrypt. validateRequest checks the action and payload
 * length. handleRequest then goes through applyToRequest, which routes on the asset's SVM flag to
 * one of two use bodies via dispatch. The standard body reads an optional version and length
 * header, the salt, the TAR and the encrypted keys. It decrypts them with the display key, lets
 * the PinSource verify the PIN, and encrypts the answer with the entry key, optionally adding a
 * header and a device key signature. setPinSource has to be called before handleRequest. The
 * static counters are shared by every instance and updated along the way.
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
import com.lanratec.eid.sdk.managers.CryptoManager;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

public final class UseRequestProcessor extends BaseProcessor {
    /**
     * Asked for the PIN when a use request is processed.
     */
    private PinSource pinSource;
    /**
     * Payload length of a version 1 request. validateRequest derives two other accepted lengths
     * from it (+8 and +56), and processUseRequest uses it as the end of the SVM marker check.
     * Because it is public, static and not final, changing it moves all of these at once.
     */
    public static int ANDROID_INPUT_LENGTH;
    private static final int layoutIdFlag;
    private static final int SEED;
    private final Asset dataBinder;
    /**
     * stateIndex, stateRoot, svmState and rootState are static, so all processor instances read
     * and update the same values; most updates add a constant to another counter and reduce modulo
     * 128.
     */
    private static int stateIndex = 0;
    private static int stateRoot;
    private static int svmState = 0;
    private static int rootState;

    /** The actions a use request may carry. */
    private static final Filter<AssetRequest> useFilter = new ActionFilter(AssetRequest.Action.AUTHENTICATE,
            AssetRequest.Action.SIGN, AssetRequest.Action.SIGN_CSR, AssetRequest.Action.SIGN_BATCH,
            AssetRequest.Action.DA_SIGN, AssetRequest.Action.DA_SIGN_BATCH, AssetRequest.Action.DA_DECRYPT);

    /** Marks the end of a version 1 request made for an SVM asset. */
    private static final byte[] svmMarker = {0, 0, 0, (byte) 1};

    static {
        // A version 1 request is salt (20), TAR (16) and 80 encrypted bytes.
        ANDROID_INPUT_LENGTH = 116;
        layoutIdFlag = 0;
        SEED = 0;
        // The counters start with stateRoot and rootState odd, stateIndex and svmState even.
        stateRoot = 1;
        rootState = 1;
    }

    public UseRequestProcessor(IdentityProvider identityProvider, AssetSecMod securityModule, Channel channel, Asset asset) {
        super(identityProvider, securityModule, channel);
        // The asset is consulted on each request for its SVM flag, the legacy AES flag, the master
        // key alias, wrapped keys and the device key settings.
        this.dataBinder = asset;
    }

    /**
     * Sets the source of the PIN; there has to be one in order to process a request.
     */
    public void setPinSource(PinSource pinSource) {
        // Replaces any earlier source. Both use bodies check it first and throw
        // IllegalStateException before reading the payload when it is null.
        this.pinSource = pinSource;
    }

    @Override
    final void validateRequest(AssetRequest request) throws InvalidCardRequestException {
        // The action is checked first, so a disallowed action is reported as such even when its
        // payload length is also wrong.
        if (!useFilter.contains(request)) {
            throw new InvalidCardRequestException("Expected a card request in " + useFilter);
        }
        // A null payload becomes length -1, which matches no accepted length and therefore ends in
        // the length exception.
        int length = request.getPayload() == null ? -1 : request.getPayload().length;
        // Accepted sizes are 116 (version 1: salt 20 + TAR 16 + 80 encrypted) and 124, 140, 156,
        // 172, 188 and 204, which each add an 8-byte version and length header; e.g. 204 = 8 + 20
        // + 16 + 160.
        if (length != ANDROID_INPUT_LENGTH && length != ANDROID_INPUT_LENGTH + 8 && length != ANDROID_INPUT_LENGTH + 56
                && length != 140 && length != 156 && length != 188 && length != 204) {
            throw new InvalidCardRequestException("Request of type " + request.getAction() + " has wrong length: " + length);
        }
    }

    @Override
    final AssetRequest handleRequest(AssetRequest request) throws GeneralSecurityException, InterruptedException {
        // The processor and request travel as an Object[]. Checked exceptions thrown deeper, such
        // as InterruptedException on a cancelled PIN entry, come back out unchanged through
        // rethrow.
        return (AssetRequest) applyToRequest(new Object[]{this, request});
    }

    public interface PinSource {
        /**
         * The processor reads the Rejectable right after verifyPin returns, so a value or
         * rejection set later is not seen.
         */
        void verifyPin(Rejectable<PinWithBiometrics, RejectionReason> action, byte[] pin, byte[] derivKey, byte[] iv, byte[] authDerivedKeyToken);
    }

    private static Object processUseRequest(Object[] args) {
        try {
            // Returns the same request object, either accepted with the encrypted answer or
            // rejected with the Rejectable's reason.
            UseRequestProcessor processor = (UseRequestProcessor) args[0];
            AssetRequest request = (AssetRequest) args[1];
            // stateIndex and stateRoot are shared counters; some branches depend on their parity
            int state = stateRoot + 61;
            stateIndex = state % 128;
            if (state % 2 != 0) {
                throw new NullPointerException();
            }
            // This check comes before any parsing, so a processor without a PinSource fails here
            // whatever the payload.
            if (processor.pinSource == null)
                throw new IllegalStateException(new StringBuilder("Cannot execute ").append(processor.getLogTag()).append(" without means to ask for DOWN_PIN").toString());
            ByteBuffer byteBuffer = ByteBuffer.wrap(request.getPayload());
            // wrap keeps the payload as the backing array, so message is the payload itself and
            // its length is the validated length.
            byte[] message = byteBuffer.array();
            BackendLogger.INSTANCE.i("Message length: %s", message.length);
            byte[] version = new byte[4];
            byte[] length = new byte[4];

            boolean versionThreeOrHigher = false;
            int encryptedLength;
            int decryptedLength;
            int ivLength;

            // 124 bytes: 8-byte header, then 20 + 16 + 80 encrypted bytes decrypting to 64. Only
            // PIN 16 and IV 32 are read, so salt2 and the HMAC stay zero.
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
                versionThreeOrHigher = true;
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
                versionThreeOrHigher = true;
                stateIndex = (stateRoot + 55) % 128;
            } else if (message.length == 204) {
                stateIndex = (stateRoot + 97) % 128;
                byteBuffer.get(version);
                byteBuffer.get(length);

                encryptedLength = 160;
                decryptedLength = 128;
                ivLength = 64;
                versionThreeOrHigher = true;
                stateRoot = (stateIndex + 21) % 128;
            } else {
                // After validation only a 116-byte payload reaches here. It has no header, so
                // version[3] is set to 1 by hand, which later selects the plain answer without a
                // header.
                version[3] = (byte) 1;

                BackendLogger.INSTANCE.i("Version 1");
                // Takes the last four payload bytes (offsets 112 to 115, the end of the encrypted
                // block) and refuses the request when they equal svmMarker.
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
            IdentityProvider identityProvider = processor.getIdentityProvider();
            AssetSecMod assetSecMod = processor.getAssetSecMod();

            // The position is 8 after a header or 0 for version 1, and salt, TAR and encrypted
            // keys are read back to back from there; e.g. for 124 bytes the salt is 8..27, the TAR
            // 28..43 and the encrypted keys 44..123.
            byteBuffer.get(salt);
            byteBuffer.get(computedTAR);

            byte[] encryptedKeys = new byte[encryptedLength];
            byteBuffer.get(encryptedKeys);

            ByteBuffer decryptedKeys = ByteBuffer.allocate(decryptedLength);
            // Writes into decryptedKeys and advances its position. The clear after it resets the
            // position to 0, so the reads below start at the first decrypted byte instead of
            // running past the written data.
            assetSecMod.decryptWithDisplayKey(processor.dataBinder.hasSVM(), identityProvider.getToken().asBytes(), computedTAR, salt, encryptedKeys, decryptedKeys, processor.dataBinder.getMasterKeyAlias(), processor.dataBinder.isLegacyAesAsset());
            ((Buffer) decryptedKeys).clear();

            // salt2 and hmacSignature stay all zero unless versionThreeOrHigher, and are passed to
            // verifyPin either way.
            byte[] pin = new byte[16];
            byte[] IV = new byte[ivLength];
            byte[] salt2 = new byte[16];
            byte[] hmacSignature = new byte[32];

            decryptedKeys.get(pin);
            decryptedKeys.get(IV);
            if (versionThreeOrHigher) {
                stateIndex = (stateRoot + 91) % 128;
                decryptedKeys.get(salt2);
                decryptedKeys.get(hmacSignature);
                stateIndex = (stateRoot + 19) % 128;
            }

            // The default plaintext is 32 bytes with the PIN block first. The non-biometric branch
            // below fills the remaining 16 bytes, and anything longer would overflow this buffer.
            ByteBuffer plaintextBuffer = ByteBuffer.allocate(32);
            plaintextBuffer.put(pin);
            Rejectable<PinWithBiometrics, RejectionReason> action = new Rejectable<>();
            processor.pinSource.verifyPin(action, pin, IV, hmacSignature, salt2);
            PinWithBiometrics pinWithBiometrics = action.getValue();
            boolean rejected = (Boolean) Rejectable.dispatch(new Object[]{action}, -1954807897 * 1648990543,
                    1954807897 * 1296050465, System.identityHashCode(action));
            if (!rejected) {
                stateRoot = (stateIndex + 1) % 128;
            }
            // A rejection and a missing value both land here. If the second check is true, the
            // entry counts as cancelled and InterruptedException leaves the method; otherwise the
            // request is rejected with the Rejectable's reason and returned without an answer.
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
                // Only a key identifier together with a signature selects the biometric answer; a
                // key identifier alone still takes the PIN branch.
                boolean hasKeyIdentifier = pinWithBiometrics.getKeyIdentifier() != null;
                if (hasKeyIdentifier) {
                    stateIndex = (stateRoot + 101) % 128;
                }
                if (hasKeyIdentifier && pinWithBiometrics.getSignature() != null) {
                    stateIndex = (stateRoot + 53) % 128;
                    responseLength = ((Integer) dispatch(new Object[0], -2010982147 * 1766454793,
                            2010982147 * -1460145740, (int) System.currentTimeMillis())).intValue();
                    BackendLogger.INSTANCE.d("Length signature: %s, plaintextLengthBiometrics: %s, BIOMETRICS_INPUT_LENGTH: %s, responseLength: %s", pinWithBiometrics.getSignature().length, 152, 136, responseLength);
                    // The plaintext is PIN block 16 + 0xFF marker 16 + key identifier + signature.
                    // The fixed 64 therefore leaves exactly 32 bytes for the key identifier, and a
                    // longer one overflows.
                    plaintextBuffer = ByteBuffer.allocate(64 + pinWithBiometrics.getSignature().length);
                    plaintextBuffer.put(pin);
                    byte[] magicNumber = new byte[16];
                    Arrays.fill(magicNumber, (byte) 0xFF);
                    plaintextBuffer.put(magicNumber);
                    plaintextBuffer.put(pinWithBiometrics.getKeyIdentifier());
                    plaintextBuffer.put(pinWithBiometrics.getSignature());
                    stateRoot = (stateIndex + 23) % 128;
                } else {
                    // Appends a 16-byte form of the entered PIN after the PIN block, filling the
                    // 32-byte plaintext; the answer is then 64 encrypted bytes.
                    plaintextBuffer.put((byte[]) dispatch(new Object[]{pinWithBiometrics.getPin()},
                            1121977381 * 354941548, -1121977381 * -2039110645, (int) System.currentTimeMillis()));
                    responseLength = 64;
                    stateRoot = (stateIndex + 15) % 128;
                }

                ByteBuffer encryptedResponse = ByteBuffer.allocate(responseLength);
                BackendLogger.INSTANCE.d("responseLength: %s", responseLength);

                // Uses the same token, TAR and salt as the display decryption and writes the
                // ciphertext into the responseLength-byte buffer.
                assetSecMod.encryptWithEntryKey(processor.dataBinder.hasSVM(), identityProvider.getToken().asBytes(), computedTAR, salt, plaintextBuffer.array(), encryptedResponse, "AES/CBC/PKCS5Padding", processor.dataBinder.getMasterKeyAlias(), processor.dataBinder.isLegacyAesAsset());
                byte[] dataToSend = encryptedResponse.array();
                ByteBuffer finalInfo = ByteBuffer.allocate(4);
                ByteBuffer finalSize = ByteBuffer.allocate(4);
                // finalSize is the big-endian ciphertext length, e.g. 00 00 00 40 for 64 bytes,
                // and forms the second word of any header.
                finalSize.putInt(dataToSend.length);

                byte[] returnMessage;
                // Device key answer: word 4, size word and ciphertext, with a device key signature
                // over those three appended; e.g. 64 ciphertext bytes give 72 signed bytes
                // followed by the signature.
                if (processor.dataBinder.isDeviceKeyEnabled()) {
                    stateIndex = (stateRoot + 27) % 128;
                    BackendLogger.INSTANCE.d("Trying to use device key");

                    finalInfo.putInt(4);
                    byte[] message2Sign = new byte[8 + dataToSend.length];

                    System.arraycopy(finalInfo.array(), 0, message2Sign, 0, 4);
                    System.arraycopy(finalSize.array(), 0, message2Sign, 4, 4);
                    System.arraycopy(dataToSend, 0, message2Sign, 8, dataToSend.length);

                    byte[] signature = CryptoManager.INSTANCE.encryptEcKey(message2Sign, processor.dataBinder.getDeviceKeyAlias(), null, null);
                    if (signature == null) {
                        throw new IllegalStateException("Device key sign did not work while it should.");
                    }
                    returnMessage = new byte[message2Sign.length + signature.length];
                    System.arraycopy(message2Sign, 0, returnMessage, 0, message2Sign.length);
                    System.arraycopy(signature, 0, returnMessage, message2Sign.length, signature.length);
                    stateIndex = (stateRoot + 71) % 128;
                } else {
                    BackendLogger.INSTANCE.d("Device key not present");

                    // version holds the payload's first four bytes in order, so this tests the
                    // last of them. A version 1 request has 1 there, and any value other than 3
                    // gets the bare ciphertext.
                    if (version[3] == (byte) 3) {
                        stateRoot = (stateIndex + 1) % 128;
                        BackendLogger.INSTANCE.d("doing v3 response");

                        // Version 3 answer: word 3, size word, then ciphertext, e.g. 8 + 64 = 72
                        // bytes, with no signature.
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
                // The biometrics of the verified value are gzipped, encrypted with the channel's
                // wrapped key and attached before the answer is accepted.
                request.setBiometricData(assetSecMod.gzipEncryptWithHmacKey(processor.mChannel.getWrappedKey(), action.getValue().getBiometrics()));
                request.accept(returnMessage);
                stateRoot = (stateIndex + 43) % 128;
            }
            stateRoot = (stateIndex + 87) % 128;
            return request;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Picks the key to use for the action of the request (args[0]).
     */
    private static Object selectKey(Object[] args) {
        // Maps the action to a key: AUTHENTICATE gives AUTH; SIGN, SIGN_CSR and SIGN_BATCH give
        // SIGN; DA_SIGN, DA_SIGN_BATCH, DA_DECRYPT and any other action give DECRYPT.
        AssetRequest request = (AssetRequest) args[0];
        int root = rootState;
        int counter = ((root ^ 0x2d | root & 0x2d) << 1) - ~-(root & ~45 | 0x2d & ~root) - 1;
        svmState = counter % 128;
        Asset.Key keyPurpose;

        boolean authenticate;
        if (counter % 2 != 0) {
            AssetRequest.Action action = request.getAction();
            ((Object) null).hashCode();
            authenticate = action == AssetRequest.Action.AUTHENTICATE;
        } else {
            authenticate = request.getAction() == AssetRequest.Action.AUTHENTICATE;
        }

        chooseKey:
        {
            if (authenticate) {
                BackendLogger.INSTANCE.d("SVM %s", new StringBuilder("Using Auth key for ").append(request.getAction()).toString());
                keyPurpose = Asset.Key.AUTH;
                int state = svmState;
                int i3 = state & 0xd;
                int i4 = state ^ 0xd | state & 0xd;
                rootState = ((i3 & i4) + (i3 | i4)) % 128;
                break chooseKey;
            }

            int state = svmState;
            int i3 = state & ~81 | 0x51 & ~state;
            int i4 = -((state & 0x51) << 1);
            rootState = ((i3 & -i4) + (i3 | -i4)) % 128;

            // SIGN and SIGN_CSR skip this block and reach the SIGN key at the end of the labelled
            // block, as SIGN_BATCH does below.
            if (request.getAction() != AssetRequest.Action.SIGN_CSR
                    && request.getAction() != AssetRequest.Action.SIGN) {
                int i6 = svmState;
                int i7 = -73;
                int i8 = (i6 ^ -i7) + ((i6 & -i7) << 1);
                rootState = i8 % 128;

                boolean signBatch;
                if (i8 % 2 == 0) {
                    AssetRequest.Action action = request.getAction();
                    int failure = 41 / 0;
                    signBatch = action == AssetRequest.Action.SIGN_BATCH;
                } else {
                    signBatch = request.getAction() == AssetRequest.Action.SIGN_BATCH;
                }

                if (!signBatch) {
                    if (request.getAction() != AssetRequest.Action.DA_SIGN) {
                        int i9 = svmState - ~-(~(0x15 & ~0) & (0x15 | 0xffffffff)) - 1;
                        int i10 = (i9 ^ -1) + ((i9 & -1) << 1);
                        rootState = i10 % 128;

                        if (request.getAction() != AssetRequest.Action.DA_SIGN_BATCH) {
                            int root1 = rootState;
                            int i11 = -87;
                            int i12 = -i11;
                            int i13 = (root1 ^ i12 | root1 & i12) << 1;
                            int i14 = -i11;
                            int i15 = ~(root1 & i14) & (root1 | i14);
                            int i16 = ((i13 | -i15) << 1) - (i13 ^ -i15);
                            svmState = i16 % 128;

                            if (request.getAction() != AssetRequest.Action.DA_DECRYPT) {
                                keyPurpose = Asset.Key.DECRYPT;
                                BackendLogger.INSTANCE.d("SVM %s", new StringBuilder("Using DECRYPT key for ").append(request.getAction()).toString());
                                int i17 = rootState - ~103 - 1;
                                svmState = i17 % 128;
                                break chooseKey;
                            }
                        }
                    }

                    // DA_SIGN, DA_SIGN_BATCH and DA_DECRYPT all land here and get the DECRYPT key.
                    BackendLogger.INSTANCE.d("SVM %s", new StringBuilder("Using DECRYPT key for ").append(request.getAction()).toString());
                    keyPurpose = Asset.Key.DECRYPT;
                    int root1 = rootState;
                    int i9 = -(-5);
                    int i10 = root1 - ~-(~(i9 & ~0) & (i9 | 0xffffffff)) - 1 - ~-1 - 1;
                    svmState = i10 % 128;
                    break chooseKey;
                }
            }

            BackendLogger.INSTANCE.d("SVM %s", new StringBuilder("Using SIGN key for ").append(request.getAction()).toString());
            keyPurpose = Asset.Key.SIGN;
            int root1 = rootState;
            int i6 = -37;
            int i7 = -i6;
            int i8 = -i6;
            int i9 = ((root1 ^ i7 | root1 & i7) << 1) - ~-(~(root1 & i8) & (root1 | i8)) - 1;
            svmState = i9 % 128;
        }

        int root1 = rootState;
        int i2 = (root1 & 0x39) + (root1 | 0x39);
        svmState = i2 % 128;
        if (i2 % 2 != 0) {
            ((Object) null).hashCode();
        }
        return keyPurpose;
    }

    /**
     * Hands the processor (args[0]) and request (args[1]) on and returns the resulting request.
     */
    private static Object applyToRequest(Object[] args) {
        // Routes on the asset's SVM flag. Each branch calls dispatch with its own key pair and the
        // processor's identity hash as seed, which dispatch does not use, and the shared counters
        // are updated around the call.
        UseRequestProcessor processor = (UseRequestProcessor) args[0];
        AssetRequest request = (AssetRequest) args[1];
        int i1 = svmState;
        int i2 = -(-125);
        int i3 = i2 & ~-1 | ~0 & ~i2;
        int i4 = (i1 ^ -i3) + ((i1 & -i3) << 1);
        int i5 = -1;
        int i6 = (i4 & i5) + (i4 | i5);
        rootState = i6 % 128;

        if (processor.dataBinder.hasSVM()) {
            int root = rootState;
            int i8 = root & 0x1d;
            int i9 = -(root ^ 0x1d | root & 0x1d);
            int i10 = (i8 ^ -i9) + ((i8 & -i9) << 1);
            svmState = i10 % 128;

            AssetRequest result = (AssetRequest) dispatch(new Object[]{processor, request},
                    116261609 * -273006007, -116261609 * -1337436265, System.identityHashCode(processor));
            int i11 = svmState;
            int i12 = -73;
            int i13 = i11 ^ -i12;
            int i14 = -i12;
            int i16 = (i11 & i14) << 1;
            int i17 = (i13 & i16) + (i13 | i16);
            rootState = i17 % 128;
            if (i17 % 2 == 0) {
                ((Object) null).hashCode();
            }
            return result;
        }

        AssetRequest result = (AssetRequest) dispatch(new Object[]{processor, request},
                -826117251 * -1019143132, 826117251 * 1363247781, System.identityHashCode(processor));
        int i7 = rootState + 75;
        svmState = i7 % 128;
        return result;
    }

    /**
     * The use body of an SVM asset: the keys of the request's action, unwrapped for the SVM
     * library, decrypt the display data and encrypt the answer of PIN and challenge.
     */
    private static Object processSvmUseRequest(Object[] args) {
        try {
            // The payload is read with the fixed version 1 layout from offset 0: salt 20, TAR 16,
            // encrypted 80. Any bytes after 116 are not read, and no header is parsed.
            UseRequestProcessor processor = (UseRequestProcessor) args[0];
            AssetRequest request = (AssetRequest) args[1];
            if (processor.pinSource == null) {
                throw new IllegalStateException("Cannot execute " + processor.getLogTag() + " without means to ask for DOWN_PIN");
            }
            // The chosen key's DISPLAY wrapped key decrypts the payload and its ENTRY wrapped key
            // encrypts the answer.
            Asset.Key key = (Asset.Key) selectKey(new Object[]{request});
            ByteBuffer message = ByteBuffer.wrap(request.getPayload());
            byte[] salt = new byte[20];
            byte[] computedTAR = new byte[16];
            byte[] encrypted = new byte[80];
            message.get(salt);
            message.get(computedTAR);
            message.get(encrypted);
            AssetSecMod assetSecMod = processor.getAssetSecMod();
            byte[] token = processor.getIdentityProvider().getToken().asBytes();
            // The 48 decrypted bytes are split into the PIN block 0..15 and bytes 16..47. The
            // latter go to verifyPin with zero-filled 32- and 16-byte arrays for the last two
            // arguments.
            ByteBuffer decrypted = ByteBuffer.allocate(48);
            assetSecMod.decryptWithDisplayKey(true, token, computedTAR, processor.dataBinder.getWrappedKey(key, Asset.Direction.DISPLAY),
                    encrypted, decrypted, processor.dataBinder.getMasterKeyAlias());
            byte[] pin = Arrays.copyOf(decrypted.array(), 16);
            Rejectable<PinWithBiometrics, RejectionReason> action = new Rejectable<>();
            processor.pinSource.verifyPin(action, pin, Arrays.copyOfRange(decrypted.array(), 16, 48), new byte[32], new byte[16]);
            PinWithBiometrics pinWithBiometrics = action.getValue();
            // Unlike the standard body, the two cases are tested apart: a rejected action means
            // cancellation and throws, while a null value without rejection rejects the request.
            if (action.isRejected()) {
                throw new InterruptedException("Pin entry was cancelled");
            }
            if (pinWithBiometrics == null) {
                request.reject(action.getRejection());
                return request;
            }
            // The plaintext is 32 bytes, the PIN block followed by the entered PIN padded to 16
            // bytes. The 84-byte encrypted answer is accepted whole, with no header or device key
            // signature.
            ByteBuffer answer = ByteBuffer.allocate(84);
            assetSecMod.encryptWithEntryKey(true, token, computedTAR, processor.dataBinder.getWrappedKey(key, Asset.Direction.ENTRY),
                    ByteBuffer.allocate(32).put(pin).put(Conversions.toAsciiZeroPaddedByteArray(pinWithBiometrics.getPin(), 16)).array(),
                    answer, processor.dataBinder.getMasterKeyAlias());
            request.accept(answer.array());
            return request;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Routes a call to one of the operations of this class; the operation is chosen by
     * {@code n1 + n2}: 1 the length of an answer with a biometric signature, 2 the SVM use body,
     * 3 the use body, 5 a value zero-padded to 16 ASCII bytes.
     */
    public static Object dispatch(Object[] args, int key1, int key2, int seed) {
        // The sum uses ordinary int addition, so it wraps on overflow before being matched, and
        // the seed argument is ignored.
        switch (key1 + key2) {
            case 1:
                // pin, marker, key identifier and signature encrypted, with the entry tag
                return 160;
            case 2:
                return processSvmUseRequest(args);
            case 3:
                return processUseRequest(args);
            case 5:
                return Conversions.toAsciiZeroPaddedByteArray((String) args[0], 16);
            default:
                throw new IllegalArgumentException("No operation " + (key1 + key2));
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is. The RuntimeException
        // return type lets callers write throw rethrow(...) to end a branch.
        throw (T) thrown;
    }
}
