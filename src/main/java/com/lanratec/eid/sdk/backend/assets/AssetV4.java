/*
 * Models a version-4 persisted asset that keeps its destroyed, locked, revoked and compromised
 * states as integer flags, along with six key byte arrays. write emits the marker 4 and then the
 * fields in a fixed order, and read consumes the same fields in the same order, looking up the
 * provider from its token in the supplied map. upgrade carries every field into an AssetV5.
 */
package com.lanratec.eid.sdk.backend.assets;

import com.lanratec.eid.sdk.backend.security.AuthenticatedInputStream;
import com.lanratec.eid.sdk.backend.security.AuthenticatedOutputStream;
import com.lanratec.eid.sdk.backend.utils.IndexedMap;
import com.lanratec.eid.sdk.backend.utils.Token;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.io.IOException;

public class AssetV4 extends Asset {

    /**
     * Creates a fresh asset with every status flag at 0 and SVM enabled, because the first boolean
     * passed to the superclass is the svm value, as the svm constructor below shows.
     */
    public AssetV4(Token channelToken, IdentityProvider provider, String label) {
        super(channelToken, provider, label,  0, 0, 0, 0, true, false);
    }

    /**
     * Unlike the label-only constructor, this one leaves SVM disabled.
     */
    public AssetV4(Token channelToken, IdentityProvider provider, String label, int destroyed, int locked) {
        super(channelToken, provider, label, destroyed, locked, 0, 0, false, false);
    }

    public AssetV4(Token channelToken, IdentityProvider provider, String label, int destroyed, int locked, int revoked, int revokedCompromised) {
        super(channelToken, provider, label, destroyed, locked, revoked, revokedCompromised, false, false);
    }

    public AssetV4(Token channelToken, IdentityProvider provider, String label, int destroyed, int locked, int revoked, int revokedCompromised, boolean svm) {
        super(channelToken, provider, label, destroyed, locked, revoked, revokedCompromised, svm,false);
    }

    /**
     * read uses this constructor to rebuild a full record, and the four trailing booleans go
     * unchanged to the superclass.
     */
    public AssetV4(Token channelToken, IdentityProvider provider, String label, int destroyed, int locked, int revoked, int revokedCompromised, boolean svm, byte[] authDisplayKey, byte[] authEntryKey, byte[] signDisplayKey, byte[] signEntryKey, byte[] decryptDisplayKey, byte[] decryptEntryKey) {
        super(channelToken, provider, label, destroyed, locked, revoked, revokedCompromised, svm, authDisplayKey, authEntryKey, signDisplayKey, signEntryKey, decryptDisplayKey, decryptEntryKey, false, false, false, true);
    }

    /**
     * Each setter stores exactly 1 because the getters below test for equality with 1.
     */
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

    /**
     * Any stored value other than 1 reports false, for example a 2 read back from a stream.
     */
    @Override
    public boolean isDestroyed() {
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
        return svm;
    }

    @Override
    public void write(AuthenticatedOutputStream out) throws IOException {
        // The version marker comes first, and the field order below must stay in step with read.
        out.write(4);
        out.write(channelToken.asBytes());
        out.write(provider.getToken().asBytes());
        out.write(label.getBytes());
        out.write(destroyed);
        out.write(locked);
        out.write(revoked);
        out.write(revokedCompromised);
        out.write(svm ? 1 : 0);
        out.write(authDisplayKey);
        out.write(authEntryKey);
        out.write(signDisplayKey);
        out.write(signEntryKey);
        out.write(decryptDisplayKey);
        out.write(decryptEntryKey);
    }

    public static Asset read(AuthenticatedInputStream in, IndexedMap<Token, IdentityProvider> providerMap) throws IOException {
        BackendLogger.INSTANCE.d("Reading Version 4 Asset");
        // Reading starts at the channel token, so the stream must already be positioned past the
        // version marker that write emits.
        Token token = new Token(in.readBytes());
        // Only the provider's token is stored, and it is resolved back to a provider through
        // providerMap here.
        IdentityProvider identityProvider = providerMap.get(Token.wrap(in.readBytes()));
        String label = in.readString();
        int destroyed = in.readInteger();
        int locked = in.readInteger();
        int revoked = in.readInteger();
        int revokedCompromised = in.readInteger();
        // Only 1 restores SVM as enabled, which matches the 1/0 encoding in write.
        boolean svm = in.readInteger() == 1;
        byte[] authDisplayKey = in.readBytes();
        byte[] authEntryKey = in.readBytes();
        byte[] signDisplayKey = in.readBytes();
        byte[] signEntryKey = in.readBytes();
        byte[] decryptDisplayKey = in.readBytes();
        byte[] decryptEntryKey = in.readBytes();
        return new AssetV4(token, identityProvider, label, destroyed, locked, revoked, revokedCompromised, svm, authDisplayKey, authEntryKey, signDisplayKey, signEntryKey, decryptDisplayKey, decryptEntryKey);
    }

    @Override
    public Asset upgrade() {
        return new AssetV5(channelToken, provider, label, destroyed, locked, revoked, revokedCompromised, svm, authDisplayKey, authEntryKey, signDisplayKey, signEntryKey, decryptDisplayKey, decryptEntryKey);
    }
}
