/*
 * Holds the state that every stored identity layout shares: subclasses own the state flags and
 * their own serialization, and this base keeps the fields, the key store aliases and the wrapped
 * request keys. Loading reads one layout, then calls upgrade() until an asset returns itself, so
 * each subclass must pass its fields on to the constructor of the next layout. Equality, hashing
 * and indexing depend only on the channel token, and every key alias is built from that token too.
 */
package com.lanratec.eid.sdk.backend.assets;

import com.lanratec.eid.sdk.backend.security.AuthenticatedOutputStream;
import com.lanratec.eid.sdk.backend.utils.Indexable;
import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.backend.utils.Token;

import java.io.IOException;

/**
 * An identity on this phone: the channel it is reached through, its identity provider, its state
 * and the wrapped keys of its requests. AssetV1 to AssetV8 are its stored layouts; upgrade() leads
 * from each to the next, and only the newest is written.
 */
public abstract class Asset implements Indexable<Token>, Loggable {

    /** The key a request uses. */
    public enum Key {AUTH, SIGN, DECRYPT}

    /** Whether a wrapped key decrypts what the display shows or encrypts what the user entered. */
    public enum Direction {DISPLAY, ENTRY}

    protected Token channelToken;
    protected IdentityProvider provider;
    protected String label;
    /**
     * These are ints, not booleans; each layout's abstract setters and is-methods decide what
     * values they carry.
     */
    protected int destroyed, locked, revoked, revokedCompromised;
    protected boolean svm;
    /**
     * They start as empty arrays, not null, so an asset built with the shortest constructor
     * returns an empty array from getWrappedKey.
     */
    protected byte[] authDisplayKey = new byte[0], authEntryKey = new byte[0], signDisplayKey = new byte[0],
            signEntryKey = new byte[0], decryptDisplayKey = new byte[0], decryptEntryKey = new byte[0];
    protected boolean fcmRegistered, fcmSuperRegistered, pukAutomated, unlockedOnce;
    /**
     * This stays 0 unless the longest constructor sets it, so an asset built by either shorter
     * constructor counts as legacy in isLegacyAesAsset.
     */
    protected int masterKeyVersion;
    protected boolean deviceKeyEnabled, biometricsEnabled;

    /**
     * Leaves the wrapped keys empty, the push flags, unlockedOnce, deviceKeyEnabled and
     * biometricsEnabled false, and the master key version 0.
     */
    protected Asset(Token channelToken, IdentityProvider provider, String label, int destroyed, int locked,
                    int revoked, int revokedCompromised, boolean svm, boolean pukAutomated) {
        this.channelToken = channelToken;
        this.provider = provider;
        this.label = label;
        this.destroyed = destroyed;
        this.locked = locked;
        this.revoked = revoked;
        this.revokedCompromised = revokedCompromised;
        this.svm = svm;
        this.pukAutomated = pukAutomated;
    }

    /**
     * Chains to the shortest constructor, then stores the wrapped keys and push flags. The arrays
     * are kept as given and are not copied.
     */
    protected Asset(Token channelToken, IdentityProvider provider, String label, int destroyed, int locked,
                    int revoked, int revokedCompromised, boolean svm, byte[] authDisplayKey, byte[] authEntryKey,
                    byte[] signDisplayKey, byte[] signEntryKey, byte[] decryptDisplayKey, byte[] decryptEntryKey,
                    boolean fcmRegistered, boolean fcmSuperRegistered, boolean pukAutomated, boolean unlockedOnce) {
        this(channelToken, provider, label, destroyed, locked, revoked, revokedCompromised, svm, pukAutomated);
        this.authDisplayKey = authDisplayKey;
        this.authEntryKey = authEntryKey;
        this.signDisplayKey = signDisplayKey;
        this.signEntryKey = signEntryKey;
        this.decryptDisplayKey = decryptDisplayKey;
        this.decryptEntryKey = decryptEntryKey;
        this.fcmRegistered = fcmRegistered;
        this.fcmSuperRegistered = fcmSuperRegistered;
        this.unlockedOnce = unlockedOnce;
    }

    /**
     * Adds the master key version and the device key and biometrics switches on top of the
     * constructor above.
     */
    protected Asset(Token channelToken, IdentityProvider provider, String label, int destroyed, int locked,
                    int revoked, int revokedCompromised, boolean svm, byte[] authDisplayKey, byte[] authEntryKey,
                    byte[] signDisplayKey, byte[] signEntryKey, byte[] decryptDisplayKey, byte[] decryptEntryKey,
                    boolean fcmRegistered, boolean fcmSuperRegistered, boolean pukAutomated, boolean unlockedOnce,
                    int masterKeyVersion, boolean deviceKey, boolean biometrics) {
        this(channelToken, provider, label, destroyed, locked, revoked, revokedCompromised, svm, authDisplayKey,
                authEntryKey, signDisplayKey, signEntryKey, decryptDisplayKey, decryptEntryKey, fcmRegistered,
                fcmSuperRegistered, pukAutomated, unlockedOnce);
        this.masterKeyVersion = masterKeyVersion;
        this.deviceKeyEnabled = deviceKey;
        this.biometricsEnabled = biometrics;
    }

    public abstract void setDestroyed();

    public abstract void setLocked();

    public abstract void setUnlocked();

    public abstract void setRevoked();

    public abstract void setRevokedCompromised();

    public abstract boolean isDestroyed();

    public abstract boolean isLocked();

    public abstract boolean isRevoked();

    public abstract boolean isRevokedCompromised();

    public abstract boolean hasSVM();

    /** Writes this asset in its own layout, starting with its version where it has one. */
    public abstract void write(AuthenticatedOutputStream out) throws IOException;

    /** This asset in the next layout; the newest returns itself. */
    public abstract Asset upgrade();

    /** The token of the asset's channel. */
    @Override
    public Token getToken() {
        return channelToken;
    }

    public String getLabel() {
        return label;
    }

    public IdentityProvider getProvider() {
        return provider;
    }

    public void setHasSVM(boolean svm) {
        this.svm = svm;
    }

    /** The alias of the key in the key store that wraps this asset's request keys. */
    public String getMasterKeyAlias() {
        // Each alias is a fixed prefix followed by the token's hex. Two assets share a key store
        // entry only if they share a channel token, and changing a prefix would orphan keys stored
        // under the old alias.
        return "master-" + channelToken.hex();
    }

    /** The alias of the device key pair that signs this asset's answers. */
    public String getDeviceKeyAlias() {
        return "device-" + channelToken.hex();
    }

    /** The alias of the key pair that signs after a biometric prompt. */
    public String getBiometricsKeyAlias() {
        return "biometrics-" + channelToken.hex();
    }

    public boolean isDeviceKeyEnabled() {
        return deviceKeyEnabled;
    }

    public boolean isBiometricsEnabled() {
        return biometricsEnabled;
    }

    public void setBiometricsEnabled(boolean enabled) {
        biometricsEnabled = enabled;
    }

    /** Assets bound before master key versions existed, and those migrated from them, have version 0. */
    public boolean isLegacyAesAsset() {
        return masterKeyVersion == 0;
    }

    public byte[] getWrappedKey(Key key, Direction direction) {
        // A null key fails at the switch. Any key other than AUTH or SIGN falls to the default
        // branch, which is DECRYPT.
        boolean display = direction == Direction.DISPLAY;
        switch (key) {
            case AUTH:
                return display ? authDisplayKey : authEntryKey;
            case SIGN:
                return display ? signDisplayKey : signEntryKey;
            default:
                return display ? decryptDisplayKey : decryptEntryKey;
        }
    }

    /** Assets are the same when their channel tokens are. */
    @Override
    public boolean equals(Object other) {
        // The instanceof test makes null unequal. Assets of different layouts that have the same
        // token are equal, so an index keyed this way holds one entry per channel.
        return other instanceof Asset && channelToken.equals(((Asset) other).channelToken);
    }

    @Override
    public int hashCode() {
        // Stays in step with equals, which compares only the token.
        return channelToken.hashCode();
    }

    @Override
    public String getLogTag() {
        // Uses the simple class name, so log lines show which layout is in use, for example
        // AssetV8.
        return getClass().getSimpleName();
    }
}
