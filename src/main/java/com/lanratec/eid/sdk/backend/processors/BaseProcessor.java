package com.lanratec.eid.sdk.backend.processors;

import com.lanratec.eid.sdk.backend.assets.AssetRequest;
import com.lanratec.eid.sdk.backend.assets.IdentityProvider;
import com.lanratec.eid.sdk.backend.channels.Channel;
import com.lanratec.eid.sdk.backend.security.AssetSecMod;
import com.lanratec.eid.sdk.backend.utils.Loggable;

import java.security.GeneralSecurityException;

/**
 * This class contains all the properties and methods used in every
 * asset request processor. It implements Loggable functionalities
 * and provides a corresponding LogTag for every processor that
 * extends BaseProcessor
 */
public abstract class BaseProcessor implements Loggable
{
    public static final int UUID_LENGTH = 16; //16 bytes
    public static final int TRANSPORT_KEY_LENGTH = 16; //16 bytes
    /**
     * Dependency flags
     */
    protected static final byte[] dependencyFlags = new byte[]
            {
                    0b00,
                    0b00,
                    0b00,
                    0b01
            };
    /**
     * Asset security module, finalized after each processed request
     */
    private final AssetSecMod securityModule;
    /**
     * Identity provider for looking up keys
     */
    private final IdentityProvider identityProvider;

    /**
     * Channel used by this processor
     */
    public final Channel mChannel;

    /**
     * Full constructor for all processors which need the asset security module
     *
     * @param identityProvider Object to get keys from
     * @param securityModule   Security module
     * @param channel          Channel used by this processor
     */
    BaseProcessor(IdentityProvider identityProvider, AssetSecMod securityModule, Channel channel)
    {
        // getLogTag uses the runtime class, so the message names the concrete processor even
        // though this runs before subclass fields are set.
        if (identityProvider == null)
        {
            throw new IllegalArgumentException("Need to specify identity provider for" + getLogTag());
        }
        if (securityModule == null)
        {
            throw new IllegalArgumentException("Need to specify security module for " + getLogTag());
        }
        this.identityProvider = identityProvider;
        this.securityModule = securityModule;
        // The channel is not checked and may be null; BindResponseProcessor passes null.
        this.mChannel = channel;
    }

    /**
     * Short constructor for processors which do not need the asset security
     * module
     *
     * @param identityProvider Object to get keys from
     * @param channel          Channel used by this processor
     */
    BaseProcessor(IdentityProvider identityProvider, Channel channel)
    {
        if (identityProvider == null)
        {
            throw new IllegalArgumentException("Need to specify identity provider for" + getLogTag());
        }
        this.identityProvider = identityProvider;
        // Processors built this way get null from getAssetSecMod and skip session finalization in
        // process.
        this.securityModule = null;
        this.mChannel = channel;
    }

    /**
     * Public entry point for starting the processing of an {@link AssetRequest}.
     *
     * Checks if the {@link AssetRequest} has been correctly set and delegates the handling to model specific {@link BaseProcessor}'s.
     *
     * @param request the request to process.
     *
     * @return the processed request.
     *
     * @throws GeneralSecurityException
     */
    public final AssetRequest process(AssetRequest request) throws GeneralSecurityException, InterruptedException
    {
        // Only InvalidCardRequestException marks the request RE; other security exceptions and
        // interruptions leave the response untouched and propagate as they are.
        try
        {
            //Check request
            validateRequest(request);
            //Handle the request
            handleRequest(request);
        }
        catch (InvalidCardRequestException e)
        {
            // The status is set before rethrowing so a caller still holding the request sees RE.
            request.setResponse(null, AssetRequest.Status.RE);
            throw e;
        }
        finally
        {
            //Unload security module
            if (securityModule != null)
            {
                // Runs on success and on every exception, so each request ends the security module
                // session.
                securityModule.finalizeSession();
            }
        }
        // The request is returned even when handleRequest returns null, so callers must read its
        // status.
        return request;
    }

    /**
     * Implemented in concrete processor.
     *
     * Used to validate the {@link AssetRequest}. Function should throw a {@link InvalidCardRequestException}.
     *
     * @param request the {@link AssetRequest} to validate.
     *
     * @throws GeneralSecurityException
     */
    abstract void validateRequest(AssetRequest request) throws GeneralSecurityException;

    /**
     * Implemented in the concrete processors. Used to implement the actual processing of the {@link AssetRequest}.
     *
     * @param request the request to process.
     *
     * @return the processed request.
     *
     * @throws GeneralSecurityException
     */
    abstract AssetRequest handleRequest(AssetRequest request) throws GeneralSecurityException, InterruptedException;

    protected final IdentityProvider getIdentityProvider()
    {
        return identityProvider;
    }

    /**
     * Null when the short constructor was used.
     */
    protected final AssetSecMod getAssetSecMod()
    {
        return securityModule;
    }

    @Override
    public String getLogTag()
    {
        // Each subclass gets its own tag without overriding this.
        return getClass().getSimpleName();
    }
}
