/*
 * Handles bind requests for an asset. It checks that an incoming 333-byte payload carries a valid
 * RSA signature from a known slot group key, then builds an encrypted response, optionally appends
 * a device-key signature, and hands the bytes back through the request. Every private helper and
 * both overrides forward their arguments to the static dispatch method, along with two integer
 * keys whose sum selects the branch to run. The instance supplies the identity provider and
 * security module from BaseProcessor, plus the asset whose aliases name the device and master
 * keys. Checked exceptions from any branch are rethrown unchecked through sneakyThrow.
 */
package com.lanratec.eid.sdk.backend.processors;

import com.lanratec.eid.sdk.backend.assets.Asset;
import com.lanratec.eid.sdk.backend.assets.AssetRequest;
import com.lanratec.eid.sdk.backend.assets.IdentityProvider;
import com.lanratec.eid.sdk.backend.security.AssetSecMod;
import com.lanratec.eid.sdk.backend.security.SecUtils;
import com.lanratec.eid.sdk.managers.CryptoManager;
import com.lanratec.eid.sdk.utils.BackendLogger;
import com.lanratec.eid.sdk.utils.StringUtil;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;

public class BindRequestProcessor extends BaseProcessor {
    /**
     * Total payload size: 1 key index byte, 60 bytes of encrypted AES key and a 16-byte exchange
     * IV, followed by the signature over those 77 bytes in the remaining 256 bytes.
     */
    public final static int INPUT_LENGTH = 333;
    public static final int IV_LENGTH = 16;
    private final Asset asset;
    /**
     * The third BaseProcessor argument is passed as null; the asset is kept only for its key
     * aliases.
     */
    public BindRequestProcessor(IdentityProvider provider, AssetSecMod assetSecMod, Asset asset) {
        super(provider, assetSecMod, null);
        this.asset = asset;
    }

    @Override
    final AssetRequest handleRequest(AssetRequest request) throws GeneralSecurityException {
        // The identity hash goes in as the seed, which does not change the branch; the two keys
        // alone choose it.
        return (AssetRequest) BindRequestProcessor.dispatch(new Object[]{this, request}, -1651899825 * 285416132, 1651899825 * 1004499302, System.identityHashCode(this));
    }

    private static int alignToBlock(int offset) {
        return (int) BindRequestProcessor.dispatch(new Object[]{offset}, -1229145441 * 1115207755, 1229145441 * -955722004, offset);
    }


    @Override
    final void validateRequest(AssetRequest request) throws GeneralSecurityException {
        BindRequestProcessor.dispatch(new Object[]{this, request}, -2347079 * -1488820998, 2347079 * -1488820998, System.identityHashCode(this));
    }

    private static byte[] randomBytes() {
        return (byte[]) BindRequestProcessor.dispatch(new Object[]{}, -385710289 * -1842745554, 385710289 * 4952001, (int) System.currentTimeMillis());
    }

    /**
     * args holds the chosen branch's inputs in order: self and request, a single length, or
     * nothing. Anything thrown inside a branch is rethrown unchanged.
     */
    public static Object dispatch(Object[] args, int key1, int key2, int seed) {
        try {
            Object result;
            // The selector evaluates to key1 + key2; seed does not affect it.
            switch (-167 * key1 + -167 * key2 + 168 * (~(~key1 | ~key2) | ~(~key2 | ~seed)) + 168 * ~(~key1 | ~key2 | seed) + 168 * (~(~key1 | ~seed) | ~(~key1 | key2) | ~(~key2 | key1 | seed))) {
                case 1: {
                    // Next multiple of 16 above the given length (a full block is added when already aligned)
                    int length = ((Number) args[0]).intValue();
                    int fullBlocks = (int) Math.floor(length / 16.0);
                    // For a length of 91, floor gives 5 and 6 shifted left by 4 gives 96; for a
                    // length of 32 it gives 48, not 32.
                    result = (fullBlocks + 1) << 4;
                    break;
                }
                case 2:
                    result = BindRequestProcessor.processBind(args);
                    break;
                case 3: {
                    // A fresh SecureRandom fills IV_LENGTH bytes on each call.
                    byte[] tmp = new byte[IV_LENGTH];
                    new SecureRandom().nextBytes(tmp);
                    result = tmp;
                    break;
                }
                // Validation branch: it returns null on success and signals failure only by
                // throwing.
                default: {
                    BindRequestProcessor self = (BindRequestProcessor) args[0];
                    AssetRequest request = (AssetRequest) args[1];
                    switch (request.getAction()) {
                        case BIND: {
                            byte[] payload = request.getPayload();
                            if (payload == null) {
                                throw new InvalidCardRequestException("Null payload for request of type " + request.getAction());
                            }
                            if (payload.length != INPUT_LENGTH) {
                                throw new InvalidCardRequestException("Message of type " + request.getAction() + " has wrong length");
                            }
                            // The first payload byte chooses the slot group public key, so an
                            // unknown index fails before any signature work starts.
                            RSAPublicKey publicSlotGroupKey = self.getIdentityProvider().getPublicSlotGroupKey(payload[0]);
                            if (publicSlotGroupKey == null) {
                                throw new GeneralSecurityException(String.format("Public slot group key with id 0x%02X unknown", payload[0]));
                            }
                            BackendLogger.INSTANCE.d("Using public key: " + publicSlotGroupKey.getPublicExponent());
                            // The first 77 bytes are signed, the signature follows them
                            if (!self.getAssetSecMod().verify(payload, 0, 77, payload, 77, publicSlotGroupKey)) {
                                throw new InvalidCardRequestException("RSA signature is invalid");
                            }
                            result = null;
                            break;
                        }
                        default:
                            // Any action other than BIND is rejected here.
                            throw new InvalidCardRequestException("Cannot handle request of type " + request.getAction());
                    }
                    break;
                }
            }
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Does not check the payload itself. ByteBuffer.wrap throws if the array is null or shorter
     * than INPUT_LENGTH, and the reads below consume only the first 77 bytes, leaving the
     * signature unread.
     */
    private static Object processBind(Object[] args) {
        try {
            BindRequestProcessor self = (BindRequestProcessor) args[0];
            AssetRequest request = (AssetRequest) args[1];

            AssetSecMod assetSecMod = self.getAssetSecMod();
            IdentityProvider identityProvider = self.getIdentityProvider();

            byte[] payload = request.getPayload();

            ByteBuffer bb = ByteBuffer.wrap(payload, 0, INPUT_LENGTH);

            byte slotGroupKeyIndex = bb.get();
            // Each read advances the buffer position, so the order index, key, IV must match the
            // payload layout.
            byte[] encryptedAesKey = new byte[60];
            bb.get(encryptedAesKey);

            byte[] exchangeIv = new byte[IV_LENGTH];
            bb.get(exchangeIv);

            byte[] sessionIv = randomBytes();
            byte[] devicePublicKey = new byte[0];
            ByteBuffer responseBuffer;
            // The device key is looked up by the asset's alias. When it exists, its encoded form,
            // rounded up by alignToBlock, enlarges the response beyond the fixed 384 bytes.
            boolean hasDeviceKey = CryptoManager.INSTANCE.getEcPublicKey(self.asset.getDeviceKeyAlias()) != null;
            if (hasDeviceKey) {
                BackendLogger.INSTANCE.d("Device key is present");
                devicePublicKey = CryptoManager.INSTANCE.getEcPublicKey(self.asset.getDeviceKeyAlias()).getEncoded();
                int paddedLength = BindRequestProcessor.alignToBlock(devicePublicKey.length);
                responseBuffer = ByteBuffer.allocate(384 + paddedLength);
            } else {
                BackendLogger.INSTANCE.d("Device key is NOT present");
                responseBuffer = ByteBuffer.allocate(384);
            }


            // responseBuffer goes to both calls and its whole backing array becomes the response, so its
            // capacity fixes the response size.
            assetSecMod.getAesEncryptedIssueResponse(identityProvider.getToken().asBytes(), sessionIv, encryptedAesKey, exchangeIv, responseBuffer, devicePublicKey, self.asset.getMasterKeyAlias());
            // The slot group key is fetched again by the same index byte taken from the payload.
            assetSecMod.getEncryptedPhoneRandom(responseBuffer, identityProvider.getPublicSlotGroupKey(slotGroupKeyIndex));
            byte[] tmpResponse = responseBuffer.array();

            BackendLogger.INSTANCE.i("Got regular payload: %s", StringUtil.asHex(tmpResponse));

            byte[] signature = new byte[0];
            ByteBuffer resultToSend;
            boolean hasDevicePublicKey = devicePublicKey.length > 0;
            if (hasDevicePublicKey) {
                BackendLogger.INSTANCE.d("Device key is present, generating signature of bind request");
                signature = CryptoManager.INSTANCE.encryptEcKey(tmpResponse, self.asset.getDeviceKeyAlias(), null, null);
                int paddedLength = BindRequestProcessor.alignToBlock(devicePublicKey.length);
                // The final size is the response buffer size plus the signature. Without a device
                // key the signature stays empty and only the 384 bytes are sent.
                resultToSend = ByteBuffer.allocate(384 + paddedLength + signature.length);
            } else {
                BackendLogger.INSTANCE.d("Device key is not present, ignoring signature of bind request");
                resultToSend = ByteBuffer.allocate(384 + signature.length);
            }
            BackendLogger.INSTANCE.i("Made resultToSend, length tmpResponse: %s, signature: %s, resultToSend: %s", tmpResponse.length, signature.length, 384 + BindRequestProcessor.alignToBlock(devicePublicKey.length) + signature.length);
            // tmpResponse is the whole backing array, so it fills exactly the response part, and
            // the signature, if any, follows it.
            resultToSend.put(tmpResponse);
            if(hasDevicePublicKey) {
                resultToSend.put(signature);
            }


            // The request carries the result back; the same request object is also returned to the
            // caller.
            request.accept(resultToSend.array());

            // Wipes the local copies of the encrypted AES key and both IVs once the response has
            // been handed over.
            SecUtils.erase(encryptedAesKey, exchangeIv, sessionIv);
            return request;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
