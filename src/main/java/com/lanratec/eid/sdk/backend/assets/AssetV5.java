package com.lanratec.eid.sdk.backend.assets;

import com.lanratec.eid.sdk.backend.security.AuthenticatedInputStream;
import com.lanratec.eid.sdk.backend.security.AuthenticatedOutputStream;
import com.lanratec.eid.sdk.backend.utils.IndexedMap;
import com.lanratec.eid.sdk.backend.utils.Token;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.io.IOException;

/**
 * This class represents an {@link Asset} of version 5.
 */
public class AssetV5 extends Asset {

    /**
     * Constructor to create a new V5 Asset
     *
     * @param channelToken token identifying the asset
     * @param provider     the {@link IdentityProvider} owning the asset
     * @param label        label of the asset
     */
    public AssetV5(Token channelToken, IdentityProvider provider, String label) {
        // A fresh asset starts not destroyed, not locked and not revoked, with SVM on; the
        // constructors that restore an asset from stored state default SVM to false instead.
        super(channelToken, provider, label, 0, 0, 0, 0, true, false);
    }

    /**
     * Constructor to create a V5 Asset with the given state
     *
     * @param channelToken token identifying the asset
     * @param provider     the {@link IdentityProvider} owning the asset
     * @param label        label of the asset
     * @param destroyed    state of the asset (whether it has been destroyed, 0 -> No, 1 -> Yes)
     * @param locked       state of the asset (whether it is locked, 0 -> No, 1 -> Yes)
     */
    public AssetV5(Token channelToken, IdentityProvider provider, String label,
                   int destroyed, int locked) {
        // Used when restoring stored state: revocation flags start at 0 and SVM is off.
        super(channelToken, provider, label, destroyed, locked, 0, 0, false, false);
    }

    /**
     * Constructor to create a V5 Asset with the given state
     *
     * @param channelToken       token identifying the asset
     * @param provider           the {@link IdentityProvider} owning the asset
     * @param label              label of the asset
     * @param destroyed          state of the asset (whether it has been destroyed, 0 -> No, 1 -> Yes)
     * @param locked             state of the asset (whether it is locked, 0 -> No, 1 -> Yes)
     * @param revoked            state of the asset (whether it has been revoked, 0 -> No, 1 -> Yes)
     * @param revokedCompromised state of the asset (whether it has been revoked as compromised, 0 -> No, 1 -> Yes)
     */
    public AssetV5(Token channelToken, IdentityProvider provider, String label,
                   int destroyed, int locked, int revoked, int revokedCompromised) {
        super(channelToken, provider, label, destroyed, locked, revoked,
                revokedCompromised, false, false);
    }

    /**
     * Constructor to create a V5 Asset with the given state
     *
     * @param channelToken       token identifying the asset
     * @param provider           the {@link IdentityProvider} owning the asset
     * @param label              label of the asset
     * @param destroyed          state of the asset (whether it has been destroyed, 0 -> No, 1 -> Yes)
     * @param locked             state of the asset (whether it is locked, 0 -> No, 1 -> Yes)
     * @param revoked            state of the asset (whether it has been revoked, 0 -> No, 1 -> Yes)
     * @param revokedCompromised state of the asset (whether it has been revoked as compromised, 0 -> No, 1 -> Yes)
     * @param svmEnabled         flag indicating whether this asset is in SVM mode
     */
    public AssetV5(Token channelToken, IdentityProvider provider, String label,
                   int destroyed, int locked, int revoked, int revokedCompromised, boolean svmEnabled) {
        super(channelToken, provider, label, destroyed, locked, revoked,
                revokedCompromised, svmEnabled, false);
    }

    /**
     * Constructor to create a V5 Asset with the given state, including the display and entry keys
     *
     * @param channelToken       token identifying the asset
     * @param provider           the {@link IdentityProvider} owning the asset
     * @param label              label of the asset
     * @param destroyed          state of the asset (whether it has been destroyed, 0 -> No, 1 -> Yes)
     * @param locked             state of the asset (whether it is locked, 0 -> No, 1 -> Yes)
     * @param revoked            state of the asset (whether it has been revoked, 0 -> No, 1 -> Yes)
     * @param revokedCompromised state of the asset (whether it has been revoked as compromised, 0 -> No, 1 -> Yes)
     * @param svmEnabled         flag indicating whether this asset is in SVM mode
     * @param authDisplayKey     authentication display key
     * @param authEntryKey       authentication entry key
     * @param signDisplayKey     signature display key
     * @param signEntryKey       signature entry key
     * @param decryptDisplayKey  decryption display key
     * @param decryptEntryKey    decryption entry key
     */
    public AssetV5(Token channelToken, IdentityProvider provider, String label,
                    int destroyed, int locked, int revoked, int revokedCompromised, boolean svmEnabled, byte[] authDisplayKey,
                    byte[] authEntryKey, byte[] signDisplayKey, byte[] signEntryKey, byte[] decryptDisplayKey,
                    byte[] decryptEntryKey) {
        // The trailing four flags are fixed for V5, with only the last one true. fcmRegistered is
        // false here; the next constructor lets it be set.
        super(channelToken, provider, label, destroyed, locked, revoked,
                revokedCompromised, svmEnabled, authDisplayKey, authEntryKey, signDisplayKey, signEntryKey,
                decryptDisplayKey, decryptEntryKey, false, false, false, true);
    }

    /**
     * Constructor to create a V5 Asset with the given state, including the display and entry keys
     * @param channelToken       token identifying the asset
     * @param provider           the {@link IdentityProvider} owning the asset
     * @param label              label of the asset
     * @param destroyed          state of the asset (whether it has been destroyed, 0 -> No, 1 -> Yes)
     * @param locked             state of the asset (whether it is locked, 0 -> No, 1 -> Yes)
     * @param revoked            state of the asset (whether it has been revoked, 0 -> No, 1 -> Yes)
     * @param revokedCompromised state of the asset (whether it has been revoked as compromised, 0 -> No, 1 -> Yes)
     * @param svmEnabled         flag indicating whether this asset is in SVM mode
     * @param authDisplayKey     authentication display key
     * @param authEntryKey       authentication entry key
     * @param signDisplayKey     signature display key
     * @param signEntryKey       signature entry key
     * @param decryptDisplayKey  decryption display key
     * @param decryptEntryKey    decryption entry key
     * @param fcmRegistered      whether the asset is fcm registered, true -> yes, false -> no
     */
    public AssetV5(Token channelToken, IdentityProvider provider, String label,
                    int destroyed, int locked, int revoked, int revokedCompromised, boolean svmEnabled, byte[] authDisplayKey,
                    byte[] authEntryKey, byte[] signDisplayKey, byte[] signEntryKey, byte[] decryptDisplayKey,
                    byte[] decryptEntryKey, boolean fcmRegistered) {
        // Same fixed trailing flags as the constructor above, but fcmRegistered comes from the
        // caller. read() uses this constructor.
        super(channelToken, provider, label, destroyed, locked, revoked, revokedCompromised, svmEnabled, authDisplayKey,
                authEntryKey, signDisplayKey, signEntryKey, decryptDisplayKey, decryptEntryKey, fcmRegistered, false, false, true);
    }

    @Override
    public void setDestroyed() {
        // State flags only ever move from 0 to 1 in this class. setUnlocked is the only setter
        // that returns a flag to 0.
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

    @Override
    public boolean isDestroyed() {
        // Only exactly 1 counts as set. Any other value read from the stream, such as 2, reports
        // false.
        return (destroyed == 1) ? true : false;
    }

    @Override
    public boolean isLocked() {
        return (locked == 1) ? true : false;
    }
    
    @Override
    public boolean isRevoked() {
        // Same rule as isDestroyed: only the value 1 means revoked.
        if (revoked == 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isRevokedCompromised() {
        if (revokedCompromised == 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hasSVM() {
        return svm;
    }

    @Override
    public void write(AuthenticatedOutputStream out) throws IOException {
        // The version marker goes first. read() starts at the channel token, so the stream must
        // already be positioned past this marker when read() is called.
        out.write(5);
        // The fields that follow must stay in the same order as the reads in read(). Reordering,
        // adding or removing one here without changing read() shifts every later field.
        out.write(channelToken.asBytes());
        out.write(provider.getToken().asBytes());
        out.write(label.getBytes());
        out.write(destroyed);
        out.write(locked);
        out.write(revoked);
        out.write(revokedCompromised);
        // SVM is stored as an integer, 1 or 0, so that read() can take it back with readInteger.
        int writeSvmValue = 0;
        if (svm) {
            writeSvmValue = 1;
        }
        out.write(writeSvmValue);
        // Key arrays are written in auth, sign, decrypt order, display before entry, matching
        // read().
        out.write(authDisplayKey);
        out.write(authEntryKey);
        out.write(signDisplayKey);
        out.write(signEntryKey);
        out.write(decryptDisplayKey);
        out.write(decryptEntryKey);
        // fcmRegistered is the last field and is read back with readBoolean.
        out.write(fcmRegistered);
    }

    /**
     * Reads asset structure from the stream
     *
     * @param in          stream containing the serialized data
     * @param providers an pre-initialised {@link IndexedMap}
     * @return {@link Asset}
     * @throws IOException exception thrown in case of an I/O error
     */
    public static Asset read(AuthenticatedInputStream in, IndexedMap<Token, IdentityProvider> providers)
            throws IOException {
        BackendLogger.INSTANCE.d("Reading Version 5 Asset");
        Token channelToken = new Token(in.readBytes());
        // The provider is not stored in full, only its token. The token is resolved through
        // providers, so the map must already hold the providers before assets are read.
        IdentityProvider provider = providers.get(Token.wrap(in.readBytes()));
        String label = in.readString();
        int destroyed = in.readInteger();
        int locked = in.readInteger();
        int revoked = in.readInteger();
        int revokedCompromised = in.readInteger();
        // SVM is on only when the stored integer is exactly 1.
        boolean svmEnabled = (in.readInteger() == 1) ? true : false;
        byte[] authDisplayKey = in.readBytes();
        byte[] authEntryKey = in.readBytes();
        byte[] signDisplayKey = in.readBytes();
        byte[] signEntryKey = in.readBytes();
        byte[] decryptDisplayKey = in.readBytes();
        byte[] decryptEntryKey = in.readBytes();
        // This must remain the final read. Any field added to write() after fcmRegistered needs a
        // matching read after this line.
        boolean fcmRegistered = in.readBoolean();
        BackendLogger.INSTANCE.w("Asset " + channelToken.hex() + " is fcmregistered: " + fcmRegistered);
        return new AssetV5(channelToken, provider, label, destroyed, locked, revoked, revokedCompromised,
                svmEnabled, authDisplayKey, authEntryKey, signDisplayKey, signEntryKey,
                decryptDisplayKey, decryptEntryKey, fcmRegistered);
    }

    @Override
    public Asset upgrade() {
        // All V5 state carries over unchanged into the V6 asset. The two trailing arguments are
        // always false, whatever this asset holds.
        return new AssetV6(channelToken, provider, label, destroyed, locked, revoked, revokedCompromised,
                svm, authDisplayKey, authEntryKey, signDisplayKey, signEntryKey,
                decryptDisplayKey, decryptEntryKey, false, false);
    }

}
