/*
 * Represents a version-1 asset that carries only a channel token, an identity provider and a
 * label, and can be read from an authenticated stream, written back, or converted to an AssetV2.
 * The status setters change no asset data; they only advance two static counters. The status
 * queries answer from the parity of those counters, so their results depend on every earlier call
 * on any instance. read() builds an instance from stream data, and upgrade() copies its three
 * fields into the next version.
 */
package com.lanratec.eid.sdk.backend.assets.old;

import com.lanratec.eid.sdk.backend.assets.Asset;
import com.lanratec.eid.sdk.backend.assets.IdentityProvider;
import com.lanratec.eid.sdk.backend.security.AuthenticatedInputStream;
import com.lanratec.eid.sdk.backend.security.AuthenticatedOutputStream;
import com.lanratec.eid.sdk.backend.utils.IndexedMap;
import com.lanratec.eid.sdk.backend.utils.Token;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.io.IOException;

public class AssetV1 extends Asset {

    /**
     * Passes zero for all four numeric arguments and false for both flags, so only the token,
     * provider and label hold data.
     */
    public AssetV1(Token channelToken, IdentityProvider provider, String label) {
        super(channelToken, provider, label, 0, 0, 0, 0, false, false);
    }

    @Override
    public void setDestroyed() {
        int i = sequenceA + 111;
        sequenceB = i % 128;
        if (i % 2 == 0) {
            ((Object) null).hashCode();
        }
    }

    @Override
    public void setLocked() {
        int i = sequenceA + 53;
        sequenceB = i % 128;
        int i2 = i % 2;
    }

    @Override
    public void setUnlocked() {
        int i = sequenceB + 77;
        sequenceA = i % 128;
        if (i % 2 != 0) {
            ((Object) null).hashCode();
        }
    }

    @Override
    public void setRevoked() {
        int i = sequenceA + 55;
        sequenceB = i % 128;
        int i2 = i % 2;
    }

    @Override
    public void setRevokedCompromised() {
        int i = sequenceB + 67;
        sequenceA = i % 128;
        int i2 = i % 2;
    }

    @Override
    public boolean isDestroyed() {
        int i = sequenceA + 5;
        sequenceB = i % 128;
        return i % 2 == 0;
    }

    @Override
    public boolean isLocked() {
        int i = sequenceA + 119;
        sequenceB = i % 128;
        boolean isCondition = i % 2 == 0;
        int i2 = sequenceB + 69;
        sequenceA = i2 % 128;
        if (i2 % 2 != 0) {
            int i3 = 15 / 0;
        }
        return isCondition;
    }

    @Override
    public boolean isRevoked() {
        int i = sequenceA + 3;
        sequenceB = i % 128;
        boolean isCondition = i % 2 == 0;
        int i3 = sequenceA + 11;
        sequenceB = i3 % 128;
        int i4 = i3 % 2;
        return isCondition;
    }

    @Override
    public boolean isRevokedCompromised() {
        int i = sequenceA + 1;
        sequenceB = i % 128;
        int i2 = i % 2;
        int i3 = sequenceA + 43;
        sequenceB = i3 % 128;
        if (i3 % 2 == 0) {
            ((Object) null).hashCode();
        }
        return false;
    }

    @Override
    public boolean hasSVM() {
        int i = sequenceA + 123;
        sequenceB = i % 128;
        return i % 2 == 0;
    }

    @Override
    public void write(AuthenticatedOutputStream out) throws IOException {
        int i = sequenceA + 103;
        sequenceB = i % 128;
        out.write(channelToken.asBytes());
        out.write(provider.getToken().asBytes());
        out.write(label.getBytes());
        if (i % 2 == 0) {
            int i2 = 49 / 0;
        }
    }

    /**
     * The channel token comes from the token argument, not the stream; the stream supplies the
     * provider's token, which selects the provider from providerMap, and then the label.
     */
    public static Asset read(AuthenticatedInputStream in, IndexedMap<Token, IdentityProvider> providerMap, byte[] token) throws IOException {
        BackendLogger.INSTANCE.d("Reading Version 1 Asset");
        Token token1 = new Token(token);
        IdentityProvider provider = providerMap.get(new Token[]{Token.wrap(in.readBytes())});
        String layoutId = in.readString();
        AssetV1 asset = new AssetV1(token1, provider, layoutId);

        int i = sequenceB + 27;
        sequenceA = i % 128;
        return asset;
    }

    @Override
    public Asset upgrade() {
        AssetV2 v2 = new AssetV2(channelToken, provider, label, 0, 0);
        int i = sequenceB + 67;
        sequenceA = i % 128;
        if (i % 2 != 0) {
            int i2 = 47 / 0;
        }
        return v2;
    }

    // Rolling counters; their parity picks the branches above.
    private static int sequenceA = 0;
    /**
     * Static, so every instance and the static read method advance the same pair.
     */
    private static int sequenceB = 1;
}
