package com.lanratec.eid.sdk.backend.assets;

import com.lanratec.eid.sdk.backend.security.AuthenticatedInputStream;
import com.lanratec.eid.sdk.backend.security.AuthenticatedOutputStream;
import com.lanratec.eid.sdk.backend.utils.IndexedMap;
import com.lanratec.eid.sdk.backend.utils.Token;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.io.IOException;

/**
 * <p>
 *     This class represents the third version of the compact representation of an {@link Asset}.
 * </p>
 *
 * @see Asset
 * */
public class AssetV3 extends Asset {

    /**
     * Constructs an asset using a channel specific token, the corresponding identity provider, and a custom label.
     *
     * @param channelToken The asset's channel token.
     * @param identityProvider The {@link IdentityProvider} that provides the currents asset.
     * @param label The asset's label.
     */
    public AssetV3(
            final Token channelToken,
            final IdentityProvider identityProvider,
            final String label
    ) {
        // A new asset starts with every flag at 0, meaning not set. The two trailing booleans are
        // false here as in every constructor.
        super(
                channelToken,
                identityProvider,
                label,
                0,
                0,
                0,
                0,
                false,
                false
        );
    }

    /**
     * Constructs an asset using a channel specific token, the corresponding identity provider, a
     * custom label and the applied configurations.
     *
     * @param channelToken The asset's channel token.
     * @param identityProvider The {@link IdentityProvider} that provides the currents asset.
     * @param label The asset's label.
     * @param destroyed Whether the asset is destroyed or not.
     * @param locked Whether the asset is locked or not.
     */
    public AssetV3(
            final Token channelToken,
            final IdentityProvider identityProvider,
            final String label,
            final int destroyed,
            final int locked
    ) {
        super(
                channelToken,
                identityProvider,
                label,
                destroyed,
                locked,
                0,
                0,
                false,
                false
        );
    }

    /**
     * Constructs an asset using a channel specific token, the corresponding identity provider, a
     * custom label and the applied configurations for the specific type of custom configurations.
     *
     * @param channelToken The asset's channel token.
     * @param identityProvider The {@link IdentityProvider} that provides the currents asset.
     * @param label The asset's label.
     * @param destroyed Whether the asset has been destroyed or not.
     * @param locked Whether the asset has been locked or not.
     * @param revoked Whether the asset has been revoked or not.
     * @param revokedCompromised Whether the asset has been revoked compromised or not.
     */
    public AssetV3(
            final Token channelToken,
            final IdentityProvider identityProvider,
            final String label,
            final int destroyed,
            final int locked,
            final int revoked,
            final int revokedCompromised
    ) {
        super(
                channelToken,
                identityProvider,
                label,
                destroyed,
                locked,
                revoked,
                revokedCompromised,
                false,
                false
        );
    }

    @Override
    public void setDestroyed() {
        destroyed = 1;
    }

    @Override
    public void setLocked() {
        locked = 1;
    }

    @Override
    public void setUnlocked() {
        // Locked is the only flag that can be cleared here. Destroyed and the revoked flags have
        // no reset in this class.
        locked = 0;
    }

    @Override
    public void setRevoked() {
        revoked = 1;
    }

    @Override
    public void setRevokedCompromised() {
        revokedCompromised = 1;
    }

    @Override
    public boolean isDestroyed() {
        // Compares with exactly 1, matching the setters, which only ever store 1 or 0.
        return destroyed == 1;
    }

    @Override
    public boolean isLocked() {
        return locked == 1;
    }

    @Override
    public boolean isRevoked() {
        return revoked == 1;
    }

    @Override
    public boolean isRevokedCompromised() {
        return revokedCompromised == 1;
    }

    @Override
    public boolean hasSVM() {
        // A version 3 asset never reports SVM support.
        return false;
    }

    @Override
    public void write(final AuthenticatedOutputStream stream) throws IOException {
        // Format version marker
        stream.write(3);
        // The order of the writes below is the wire layout that read depends on.
        stream.write(channelToken.asBytes());
        stream.write(provider.getToken().asBytes());
        stream.write(label.getBytes());
        stream.write(destroyed);
        stream.write(locked);
        stream.write(revoked);
        stream.write(revokedCompromised);
    }

    /**
     * Expects the stream to be positioned at the channel token. Nothing here consumes the version
     * marker that write emits first. Fields are read in the same order write emits them, so
     * changing either side alone shifts every later field.
     */
    public static Asset read(
            final AuthenticatedInputStream stream,
            final IndexedMap<Token, IdentityProvider> identityProviders
    ) throws IOException {
        BackendLogger.INSTANCE.d("Reading Version 3 Asset");
        final Token channelToken = new Token(stream.readBytes());
        // The provider is looked up by its token in the given map rather than being rebuilt from
        // the stream.
        final IdentityProvider identityProvider = identityProviders.get(new Token[]{Token.wrap(stream.readBytes())});
        final String label = stream.readString();
        // Each flag is kept as an int. Only the value 1 counts as set, so any other value read
        // here, such as 2, reports false.
        final int destroyed = stream.readInteger();
        final int locked = stream.readInteger();
        final int revoked = stream.readInteger();
        final int revokedCompromised = stream.readInteger();
        final AssetV3 asset = new AssetV3(
                channelToken,
                identityProvider,
                label,
                destroyed,
                locked,
                revoked,
                revokedCompromised
        );

        return asset;
    }

    @Override
    public Asset upgrade() {
        // Copies every field into a version 4 asset and leaves this object unchanged.
        return new AssetV4(
                channelToken,
                provider,
                label,
                destroyed,
                locked,
                revoked,
                revokedCompromised
        );
    }
}
