/*
 * Stores and restores version 6 asset records through authenticated streams, and turns them into
 * version 7 records. write emits the value 6 and then a fixed field sequence: channel token,
 * provider token, label, four status ints, the SVM flag, six key arrays and two FCM booleans. read
 * consumes that sequence in the same order, resolves the provider token against a supplied map and
 * builds an AssetV6. The status fields are ints, and a flag counts as set only when it holds 1.
 * upgrade hands the full state to an AssetV7.
 */
package com.lanratec.eid.sdk.backend.assets;

import com.lanratec.eid.sdk.backend.security.AuthenticatedInputStream;
import com.lanratec.eid.sdk.backend.security.AuthenticatedOutputStream;
import com.lanratec.eid.sdk.backend.utils.IndexedMap;
import com.lanratec.eid.sdk.backend.utils.Token;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.io.IOException;

/**
 * Version 6 asset; the status setters below write only 1, or 0 in setUnlocked, and every getter
 * compares against 1.
 */
public class AssetV6 extends Asset {
// Assets v6 have the corresponding push related fields

    public AssetV6(final Token channelToken,
                   final IdentityProvider idp,
                   final String name) {
        // Shortest constructor: all four status values start at 0, SVM is passed as true, and the
        // final superclass argument is false.
        super(channelToken, idp, name,
                0,
                0,
                0,
                0,
                true, false);
    }

    public AssetV6(final Token channelToken,
                   final IdentityProvider idp,
                   final String name,
                   final int destroyed,
                   final int locked) {
        // Status values come from the caller, while SVM and the final superclass argument are both
        // false.
        super(channelToken, idp, name,
                destroyed,
                locked,
                0,
                0,
                false, false);
    }

    public AssetV6(final Token channelToken,
                   final IdentityProvider idp,
                   final String name,
                   final int destroyed,
                   final int locked,
                   final int revoked,
                   final int revokedCompromised) {
        // Adds the two revocation values; SVM stays false.
        super(channelToken, idp, name,
                destroyed,
                locked,
                revoked,
                revokedCompromised,
                false, false);
    }

    public AssetV6(final Token channelToken,
                   final IdentityProvider idp,
                   final String name,
                   final int destroyed,
                   final int locked,
                   final int revoked,
                   final int revokedCompromised,
                   final boolean svm) {
        super(channelToken, idp, name,
                destroyed,
                locked,
                revoked,
                revokedCompromised,
                svm, false);
    }

    public AssetV6(final Token channelToken,
                   final IdentityProvider idp,
                   final String name,
                   final int destroyed,
                   final int locked,
                   final int revoked,
                   final int revokedCompromised,
                   final boolean svm,
                   final byte[] authenticationDisplayKey,
                   final byte[] authenticationEntryKey,
                   final byte[] signatureDisplayKey,
                   final byte[] signatureEntryKey,
                   final byte[] decryptionDisplayKey,
                   final byte[] decryptionEntryKey) {
        // FCM flags start false, and the two trailing superclass arguments are fixed at false and
        // true, the same pair upgrade passes to AssetV7.
        super(channelToken, idp, name, destroyed, locked, revoked, revokedCompromised, svm,
                authenticationDisplayKey, authenticationEntryKey, signatureDisplayKey, signatureEntryKey,
                decryptionDisplayKey, decryptionEntryKey, false, false, false, true);
    }

    public AssetV6(final Token channelToken,
                   final IdentityProvider idp,
                   final String name,
                   final int destroyed,
                   final int locked,
                   final int revoked,
                   final int revokedCompromised,
                   final boolean svm,
                   final byte[] authenticationDisplayKey,
                   final byte[] authenticationEntryKey,
                   final byte[] signatureDisplayKey,
                   final byte[] signatureEntryKey,
                   final byte[] decryptionDisplayKey,
                   final byte[] decryptionEntryKey,
                   final boolean fcmRegistered,
                   final boolean fcmSuperRegistered) {
        // Full constructor used by read, so every serialized field, including both FCM flags,
        // reaches the superclass.
        super(channelToken, idp, name, destroyed, locked, revoked, revokedCompromised, svm,
                authenticationDisplayKey, authenticationEntryKey, signatureDisplayKey, signatureEntryKey,
                decryptionDisplayKey, decryptionEntryKey, fcmRegistered, fcmSuperRegistered, false, true);
    }

    @Override
    public void setDestroyed() {
        // Setting stores exactly 1, which is the only value isDestroyed accepts as true.
        this.destroyed = 1;
    }

    @Override
    public void setLocked() {
        this.locked = 1;
    }

    @Override
    public void setUnlocked() {
        // The only setter here that clears a flag; destroyed and the revocation flags have no
        // reverse setter in this class.
        this.locked = 0;
    }

    @Override
    public void setRevoked() {
        this.revoked = 1;
    }

    @Override
    public void setRevokedCompromised() {
        this.revokedCompromised = 1;
    }

    @Override
    public boolean isDestroyed() {
        // Compares against 1 rather than non-zero, so a value such as 2 read from a stream counts
        // as not destroyed.
        return this.destroyed == 1;
    }

    @Override
    public boolean isLocked() {
        return this.locked == 1;
    }

    @Override
    public boolean isRevoked() {
        return this.revoked == 1;
    }

    @Override
    public boolean isRevokedCompromised() {
        return this.revokedCompromised == 1;
    }

    @Override
    public boolean hasSVM() {
        return this.svm;
    }

    @Override
    public void write(final AuthenticatedOutputStream outputStream) throws IOException {

        // Version
        outputStream.write(6);
        // The write order from here on must match the read order in read, or every later field is
        // misread.
        outputStream.write(this.channelToken.asBytes());
        // Only the provider's token is written; read gets the provider back by looking this token
        // up in its map.
        outputStream.write(this.provider.getToken().asBytes());
        outputStream.write(this.label.getBytes());
        // Data block
        outputStream.write(this.destroyed);
        outputStream.write(this.locked);
        outputStream.write(this.revoked);
        outputStream.write(this.revokedCompromised);
        // SVM is written as 1 or 0, and read treats only 1 as true.
        outputStream.write(this.svm ? 1 : 0);
        outputStream.write(this.authDisplayKey);
        outputStream.write(this.authEntryKey);
        outputStream.write(this.signDisplayKey);
        outputStream.write(this.signEntryKey);
        outputStream.write(this.decryptDisplayKey);
        outputStream.write(this.decryptEntryKey);
        // The FCM flags come after the six keys and are read back with readBoolean.
        outputStream.write(this.fcmRegistered);
        outputStream.write(this.fcmSuperRegistered);

    }

    /**
     * Reading starts at the channel token, so the version value that write puts first is not
     * consumed here.
     */
    public static Asset read(final AuthenticatedInputStream inputStream, final IndexedMap<Token, IdentityProvider> providerMap) throws IOException {

        BackendLogger.INSTANCE.d("Reading Version 6 Asset");

        // Channel Token
        byte[] channelTokenBytes = inputStream.readBytes();
        final Token channelToken = new Token(channelTokenBytes);

        // Identity provider
        byte[] providerTokenBytes = inputStream.readBytes();
        final Token providerToken = Token.wrap(providerTokenBytes);
        // The provider is whatever the map returns for this token, so the map must already hold
        // the providers this asset refers to.
        final IdentityProvider provider = providerMap.get(providerToken);

        // Name
        final String name = inputStream.readString();

        // Read as ints and kept unchanged; only the getters interpret them, by comparing with 1.
        final int destroyed = inputStream.readInteger();
        final int locked = inputStream.readInteger();
        final int revoked = inputStream.readInteger();
        final int revokedCompromised = inputStream.readInteger();

        final boolean svm;
        // Any value other than 1, including 0 or 2, yields false.
        if (inputStream.readInteger() == 1) {
            svm = true;
        } else {
            svm = false;
        }

        final byte[] authDisplayKey = inputStream.readBytes();
        final byte[] authEntryKey = inputStream.readBytes();
        final byte[] signDisplayKey = inputStream.readBytes();
        final byte[] signEntryKey = inputStream.readBytes();
        final byte[] decryptDisplayKey = inputStream.readBytes();
        final byte[] decryptEntryKey = inputStream.readBytes();
        final boolean fcmRegistered = inputStream.readBoolean();
        final boolean fcmSuperRegistered = inputStream.readBoolean();

        // Logs the channel token in hex together with both FCM flags at warning level on each
        // read.
        BackendLogger.INSTANCE.w("Asset " + channelToken.hex() + " is fcmregistered: " + fcmRegistered + " and fcmSuperRegistered: " + fcmSuperRegistered);

        return new AssetV6(channelToken, provider, name, destroyed, locked, revoked,
                revokedCompromised, svm, authDisplayKey, authEntryKey, signDisplayKey, signEntryKey, decryptDisplayKey, decryptEntryKey, fcmRegistered, fcmSuperRegistered);
    }

    /**
     * Builds a new AssetV7 from the same field values and array references, leaving this instance
     * unchanged; the trailing false and true match the constants the key-taking constructors pass.
     */
    @Override
    public Asset upgrade() {
        // Upgrading keeps the status flags, SVM, all six keys and the FCM registration flags.
        return new AssetV7(this.channelToken,
                this.provider,
                this.label,
                this.destroyed,
                this.locked,
                this.revoked,
                this.revokedCompromised,
                this.svm,
                this.authDisplayKey,
                this.authEntryKey,
                this.signDisplayKey,
                this.signEntryKey,
                this.decryptDisplayKey,
                this.decryptEntryKey,
                this.fcmRegistered, this.fcmSuperRegistered, false, true);
    }

}
