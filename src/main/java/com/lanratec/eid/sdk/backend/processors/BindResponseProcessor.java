package com.lanratec.eid.sdk.backend.processors;

import com.lanratec.eid.sdk.backend.assets.Asset;
import com.lanratec.eid.sdk.backend.assets.AssetRequest;
import com.lanratec.eid.sdk.backend.assets.IdentityProvider;
import com.lanratec.eid.sdk.backend.channels.ApplicationMessage;
import com.lanratec.eid.sdk.backend.security.AssetSecMod;
import com.lanratec.eid.sdk.utils.BackendLogger;
import com.lanratec.eid.sdk.utils.StringUtil;

import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPublicKey;

/**
 * Processor for bind responses, which checks the asset SVM status.
 */
public class BindResponseProcessor extends BaseProcessor
{
    /**
     * The length of a BIND payload
     */
    public static final int INPUT_LENGTH = 333;   //[slot_group_id,1][signed data,76][signature,256] = 333 bytes
    /**
     * The length of the IV
     */
    public static final int IV_LENGTH = 16; //16 bytes
    /**
     * The asset whose SVM status is updated
     */
    private  Asset asset;

    /**
     * Constructor of the Bind Response Processor
     *
     * @param identityProvider identity provider to get keys from
     * @param securityModule   security module for verifying signatures
     * @param asset            the asset whose SVM status is updated
     */
    public BindResponseProcessor(IdentityProvider identityProvider, AssetSecMod securityModule, Asset asset)
    {
        // No channel is used; the security module is required because validateRequest verifies a
        // signature.
        super(identityProvider, securityModule, null);
        this.asset = asset;
    }

    @Override
    final AssetRequest handleRequest(AssetRequest request) throws GeneralSecurityException
    {
        ApplicationMessage apdu = request.getResponseApplicationMessage();
        byte[] apduPayload = apdu.getPayloadAsBytes();

        // Only command 2564 leaves the asset unchanged; any other command clears its SVM flag.
        if (apdu.getCommand() != 2564)
        {
            BackendLogger.INSTANCE.i("Asset should not be SVM. Response: %s", StringUtil.asHex(apduPayload));
            asset.setHasSVM(false);
        }
        else
        {
            BackendLogger.INSTANCE.i("Asset should be SVM. Response: %s", StringUtil.asHex(apduPayload));
            BackendLogger.INSTANCE.d("Unable to find SVM, skipping for this new asset.");
            // Returning null here does not reach the caller: process returns the request, now with
            // status NO_SVM.
            request.setResponse(null, AssetRequest.Status.NO_SVM);
            return null;
        }
        return request;
    }

    @Override
    final void validateRequest(AssetRequest request) throws GeneralSecurityException
    {
        //Should have proper type
        switch (request.getAction())
        {
            case BIND:
                break;
            default:
                throw new InvalidCardRequestException("Cannot handle request of type " + request.getAction());
        }
        //Should have payload
        byte[] payload = request.getPayload();
        if (payload == null)
        {
            throw new InvalidCardRequestException("Null payload for request of type " + request.getAction());
        }
        //Should have right length
        if (payload.length != INPUT_LENGTH)
        {
            throw new InvalidCardRequestException("Message of type " + request.getAction() + " has wrong length");
        }

        //This should verify: first byte selects the slot group key, bytes 0..76 are signed, signature follows
        RSAPublicKey key = getIdentityProvider().getPublicSlotGroupKey(payload[0]);
        if (key == null)
        {
            // This is a plain GeneralSecurityException, not InvalidCardRequestException, so
            // process does not mark the request RE.
            throw new GeneralSecurityException(String.format("Public slot group key with id 0x%02X unknown", payload[0]));
        }
        // The signed range is 77 bytes from offset 0, so the slot group id is covered; the
        // signature is the remaining 256 bytes from offset 77.
        if (!getAssetSecMod().verify(payload, 0, 77,
                payload, 77, key))
        {
            throw new InvalidCardRequestException("RSA signature is invalid");
        }
    }
}
