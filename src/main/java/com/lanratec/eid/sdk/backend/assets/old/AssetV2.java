/*
 * Models a version-2 asset that tracks only destroyed and locked flags, each held as the int 1 or
 * 0, and treats revocation as unsupported. write() emits the version marker 2, then the channel
 * token, the provider's token, the label and the two flags. read() rebuilds an asset from a
 * stream, resolving the provider through a token-keyed map, and upgrade() carries the same fields
 * into an AssetV3.
 */
package com.lanratec.eid.sdk.backend.assets.old;

import com.lanratec.eid.sdk.backend.assets.Asset;
import com.lanratec.eid.sdk.backend.assets.AssetV3;
import com.lanratec.eid.sdk.backend.assets.IdentityProvider;
import com.lanratec.eid.sdk.backend.security.AuthenticatedInputStream;
import com.lanratec.eid.sdk.backend.security.AuthenticatedOutputStream;
import com.lanratec.eid.sdk.backend.utils.IndexedMap;
import com.lanratec.eid.sdk.backend.utils.Token;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.io.IOException;

public class AssetV2 extends Asset{

    /**
     * Starts with both flags at 0, so the asset is neither destroyed nor locked.
     */
    public AssetV2(Token channelToken, IdentityProvider provider, String label){
        super(channelToken, provider, label, 0, 0, 0, 0, false, false);
    }

    /**
     * The flag ints are stored as given; only the value 1 counts as set, so destroyed=2 would read
     * back as not destroyed.
     */
    public AssetV2(Token channelToken, IdentityProvider provider, String label, int destroyed, int locked){
        super(channelToken, provider, label, destroyed, locked, 0, 0, false, false);
    }

    @Override
    public void setDestroyed(){
        this.destroyed = 1;
    }

    @Override
    public void setLocked(){
        this.locked = 1;
    }

    @Override
    public void setUnlocked(){
        this.locked = 0;
    }

    /**
     * No-op because this version keeps no revocation state, so isRevoked() stays false.
     */
    @Override
    public void setRevoked() {
    }

    @Override
    public void setRevokedCompromised() {
    }

    @Override
    public boolean isDestroyed(){
        return this.destroyed == 1;
    }

    @Override
    public boolean isLocked() {
        return this.locked == 1;
    }

    @Override
    public boolean isRevoked() {
        return false; //Revoked not supported in this asset version.
    }

    @Override
    public boolean isRevokedCompromised() {
        return false; //Revoked not supported in this asset version.
    }

    @Override
    public boolean hasSVM(){
        return false;
    }

    @Override
    public void write(AuthenticatedOutputStream out) throws IOException {
        // asset format version
        out.write(2);
        out.write(channelToken.asBytes());
        // The provider is saved by its token, the key read() uses to look it up in
        // providerMap.
        out.write(provider.getToken().asBytes());
        out.write(label.getBytes());
        out.write(this.destroyed);
        out.write(this.locked);
    }

    public static Asset read(AuthenticatedInputStream in, IndexedMap<Token,IdentityProvider> providerMap) throws IOException{
        BackendLogger.INSTANCE.d("Reading Version 2 Asset");
        Token tokenDecryptor = new Token(in.readBytes());
        Token userProviderToken = Token.wrap(in.readBytes());
        // The map is queried with a one-element Token array holding the provider token.
        IdentityProvider userProvider = providerMap.get(new Token[]{userProviderToken});
        String layoutId = in.readString();
        int status = in.readInteger();
        int skew = in.readInteger();
        // The two integers read become the destroyed and locked values, in that order.
        return new AssetV2(tokenDecryptor, userProvider, layoutId, status, skew);
    }

    @Override
    public Asset upgrade() {
        // Only the channel token, provider, label and the two flags pass to AssetV3, since this
        // version holds no revocation state.
        return new AssetV3(channelToken, provider, label, destroyed, locked);
    }

}
