package com.lanratec.eid.sdk.backend.assets;

import com.lanratec.eid.sdk.backend.security.AuthenticatedInputStream;
import com.lanratec.eid.sdk.backend.security.AuthenticatedOutputStream;
import com.lanratec.eid.sdk.backend.utils.IndexedMap;
import com.lanratec.eid.sdk.backend.utils.Token;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.io.IOException;

/**
 * An Asset whose persistent form is the version-8 layout produced by write() and consumed by
 * read().
 */
public class AssetV8 extends Asset
{

    /**
     * Instantiates a new asset v8.
     *
     * @param token         the token
     * @param provider      the provider
     * @param label         the label
     * @param pukAutomated  the puk automated
     */
    public AssetV8(Token token, IdentityProvider provider, String label, boolean pukAutomated)
    {
        // Starts with every status counter at 0 and svm off. Only pukAutomated is taken from the
        // caller.
        super(token, provider, label, 0, 0, 0, 0, false, pukAutomated);
    }

    /**
     * Instantiates a new asset v8.
     *
     * @param token       the token
     * @param provider    the provider
     * @param label       the label
     * @param destroyed   the destroyed
     * @param locked      the locked
     */
    public AssetV8(Token token, IdentityProvider provider, String label, int destroyed, int locked)
    {
        // Only destroyed and locked come from the caller; revoked, revokedCompromised, svm and
        // pukAutomated start at 0 or false.
        super(token, provider, label, destroyed, locked, 0, 0, false, false);
    }

    /**
     * Instantiates a new asset v8.
     *
     * @param token                 the token
     * @param provider              the provider
     * @param label                 the label
     * @param destroyed             the destroyed
     * @param locked                the locked
     * @param revoked               the revoked
     * @param revokedCompromised    the revoked compromised
     */
    public AssetV8(Token token, IdentityProvider provider, String label, int destroyed, int locked,
            int revoked, int revokedCompromised)
    {
        super(token, provider, label, destroyed, locked, revoked, revokedCompromised, false, false);
    }

    /**
     * Instantiates a new asset v8.
     *
     * @param token                 the token
     * @param provider              the provider
     * @param label                 the label
     * @param destroyed             the destroyed
     * @param locked                the locked
     * @param revoked               the revoked
     * @param revokedCompromised    the revoked compromised
     * @param svm                   the svm
     */
    public AssetV8(Token token, IdentityProvider provider, String label, int destroyed, int locked,
            int revoked, int revokedCompromised, boolean svm)
    {
        super(token, provider, label, destroyed, locked, revoked, revokedCompromised, svm, false);
    }

    /**
     * Instantiates a new asset v8.
     *
     * @param token                 the token
     * @param provider              the provider
     * @param label                 the label
     * @param destroyed             the destroyed
     * @param locked                the locked
     * @param revoked               the revoked
     * @param revokedCompromised    the revoked compromised
     * @param svm                   the svm
     * @param authDisplayKey        the auth display key
     * @param authEntryKey          the auth entry key
     * @param signDisplayKey        the sign display key
     * @param signEntryKey          the sign entry key
     * @param decryptDisplayKey     the decrypt display key
     * @param decryptEntryKey       the decrypt entry key
     */
    public AssetV8(Token token, IdentityProvider provider, String label, int destroyed, int locked,
            int revoked, int revokedCompromised, boolean svm, byte[] authDisplayKey,
            byte[] authEntryKey, byte[] signDisplayKey, byte[] signEntryKey,
            byte[] decryptDisplayKey, byte[] decryptEntryKey)
    {
        // The trailing literals set fcmRegistered, fcmSuperRegistered and pukAutomated to false
        // and unlockedOnce to true. An asset built this way counts as having been unlocked before.
        super(token, provider, label, destroyed, locked, revoked, revokedCompromised, svm, authDisplayKey, authEntryKey,
                signDisplayKey, signEntryKey, decryptDisplayKey, decryptEntryKey, false, false, false, true);
    }

    /**
     * Instantiates a new asset v8.
     *
     * @param token                 the token
     * @param provider              the provider
     * @param label                 the label
     * @param destroyed             the destroyed
     * @param locked                the locked
     * @param revoked               the revoked
     * @param revokedCompromised    the revoked compromised
     * @param svm                   the svm
     * @param authDisplayKey        the auth display key
     * @param authEntryKey          the auth entry key
     * @param signDisplayKey        the sign display key
     * @param signEntryKey          the sign entry key
     * @param decryptDisplayKey     the decrypt display key
     * @param decryptEntryKey       the decrypt entry key
     * @param fcmRegistered         the fcm registered
     * @param fcmSuperRegistered    the fcm super registered
     * @param pukAutomated          the puk automated
     * @param unlockedOnce          the unlocked once
     */
    public AssetV8(Token token, IdentityProvider provider, String label, int destroyed, int locked,
            int revoked, int revokedCompromised, boolean svm, byte[] authDisplayKey,
            byte[] authEntryKey, byte[] signDisplayKey, byte[] signEntryKey,
            byte[] decryptDisplayKey, byte[] decryptEntryKey, boolean fcmRegistered,
            boolean fcmSuperRegistered, boolean pukAutomated, boolean unlockedOnce)
    {
        // Fills the three newest fields with defaults: master key version 0, device key toggle
        // off, biometrics toggle off.
        super(token, provider, label, destroyed, locked, revoked, revokedCompromised, svm, authDisplayKey, authEntryKey,
                signDisplayKey, signEntryKey, decryptDisplayKey, decryptEntryKey, fcmRegistered, fcmSuperRegistered, pukAutomated, unlockedOnce,
                0, false, false);
    }

    /**
     * The only constructor that takes every persisted field, so read() uses it to rebuild an asset
     * without dropping data.
     */
    public AssetV8(Token token, IdentityProvider provider, String label, int destroyed, int locked, int revoked, int revokedCompromised,
            boolean svm, byte[] authDisplayKey, byte[] authEntryKey, byte[] signDisplayKey, byte[] signEntryKey, byte[] decryptDisplayKey,
            byte[] decryptEntryKey, boolean fcmRegistered, boolean fcmSuperRegistered, boolean pukAutomated, boolean unlockedOnce, int version,
            boolean devicekey, boolean biometrics)
    {
        super(token, provider, label, destroyed, locked, revoked, revokedCompromised, svm, authDisplayKey, authEntryKey,
                signDisplayKey, signEntryKey, decryptDisplayKey, decryptEntryKey, fcmRegistered, fcmSuperRegistered, pukAutomated, unlockedOnce,
                version, devicekey, biometrics);
    }

    /**
     * Sets the destroyed.
     */
    @Override
    public void setDestroyed()
    {
        int next = branchCounter + 49;
        branchState = next % 128;
        destroyed = (next % 2 == 0) ? 0 : 1;
    }

    /**
     * Sets the locked.
     */
    @Override
    public void setLocked()
    {
        int next = branchState + 91;
        branchCounter = next % 128;
        locked = (next % 2 != 0) ? 0 : 1;
        next = branchState + 31;
        branchCounter = next % 128;
    }

    /**
     * Sets the unlocked.
     */
    @Override
    public void setUnlocked()
    {
        int next = branchState + 93;
        branchCounter = next % 128;
        locked = 0;
        // Nothing in this class sets unlockedOnce back to false, so once an asset has been
        // unlocked this stays true for its lifetime and is written out with it.
        unlockedOnce = true;
        next = branchState + 7;
        branchCounter = next % 128;
    }

    /**
     * Sets the revoked.
     */
    @Override
    public void setRevoked()
    {
        int next = branchCounter + 77;
        branchState = next % 128;
        revoked = (next % 2 == 0) ? 0 : 1;
    }

    /**
     * Sets the revoked compromised.
     */
    @Override
    public void setRevokedCompromised()
    {
        int next = branchCounter + 125;
        branchState = next % 128;
        // Sets the flag to 1 regardless of its previous value. Calling this more than once has the
        // same effect as calling it once.
        revokedCompromised = 1;
        next = branchState + 29;
        branchCounter = next % 128;
    }

    /**
     * Checks if is destroyed.
     *
     * @return true, if is destroyed
     */
    @Override
    public boolean isDestroyed()
    {
        int next = branchState + 53;
        branchCounter = next % 128;
        boolean isSet;
        if (next % 2 != 0)
        {
            isSet = (destroyed == 0);
        }
        else
        {
            isSet = (destroyed == 1);
        }
        if (isSet)
        {
            next = branchState + 13;
            branchCounter = next % 128;
            next = branchCounter + 109;
            branchState = next % 128;
            if (next % 2 == 0)
            {
                throw new NullPointerException();
            }
            return true;
        }
        next = branchCounter + 29;
        branchState = next % 128;
        return false;
    }

    /**
     * Checks if is locked.
     *
     * @return true, if is locked
     */
    @Override
    public boolean isLocked()
    {
        int next = branchCounter + 115;
        branchState = next % 128;
        // Any stored value other than exactly 1 counts as not locked, including values read from
        // an older or damaged stream.
        if (locked != 1)
        {
            next = branchCounter + 103;
            branchState = next % 128;
            return false;
        }
        next = branchCounter + 79;
        branchState = next % 128;
        if (next % 2 == 0)
        {
            throw new ArithmeticException("/ by zero");
        }
        return true;
    }

    /**
     * Checks if is revoked.
     *
     * @return true, if is revoked
     */
    @Override
    public boolean isRevoked()
    {
        int next = branchState + 21;
        branchCounter = next % 128;
        if (revoked == 1)
        {
            next = branchCounter + 51;
            branchState = next % 128;
            return next % 2 != 0;
        }
        next = branchState + 113;
        branchCounter = next % 128;
        if (next % 2 != 0)
        {
            throw new NullPointerException();
        }
        return false;
    }

    /**
     * Checks if is revoked compromised.
     *
     * @return true, if is revoked compromised
     */
    @Override
    public boolean isRevokedCompromised()
    {
        int next = branchCounter + 81;
        branchState = next % 128;
        // Only the exact value 1 counts as compromised; 0 and any other integer fall through to
        // the not-compromised path.
        if (revokedCompromised == 1)
        {
            next = branchState + 79;
            branchCounter = next % 128;
            next = branchState + 1;
            branchCounter = next % 128;
            return true;
        }
        next = branchCounter + 121;
        branchState = next % 128;
        if (next % 2 == 0)
        {
            throw new ArithmeticException("/ by zero");
        }
        return false;
    }

    /**
     * Checks for svm.
     *
     * @return true, if the asset has svm
     */
    @Override
    public boolean hasSVM()
    {
        int next = branchState + 23;
        branchCounter = next % 128;
        boolean result = svm;
        next = branchCounter + 43;
        branchState = next % 128;
        if (next % 2 == 0)
        {
            throw new NullPointerException();
        }
        return result;
    }

    /**
     * Writes this asset in version 8 format.
     *
     * @param stream the stream
     * @throws IOException Signals that an I/O exception has occurred.
     */
    @Override
    public void write(AuthenticatedOutputStream stream) throws IOException
    {
        int next = branchCounter + 71;
        branchState = next % 128;
        // The leading 8 marks the version-8 layout. read() starts at the channel token, so whoever
        // calls read() must already have consumed this tag.
        stream.write(8);

        // The field order from here to the end must match read() exactly. Inserting, removing or
        // reordering a field shifts every later value when an asset is loaded back.
        stream.write(this.channelToken.asBytes());
        stream.write(this.provider.getToken().asBytes());
        stream.write(this.label.getBytes());
        stream.write(this.destroyed);
        stream.write(this.locked);
        stream.write(this.revoked);
        stream.write(this.revokedCompromised);
        int svmData;
        // svm is stored as the integer 1 or 0 rather than as a boolean. read() checks for exactly
        // 1.
        if (svm)
        {
            next = branchState + 111;
            branchCounter = next % 128;
            svmData = 1;
            next = branchState + 123;
            branchCounter = next % 128;
        }
        else
        {
            svmData = 0;
            next = branchCounter + 69;
            branchState = next % 128;
        }
        stream.write(svmData);
        stream.write(authDisplayKey);
        stream.write(authEntryKey);
        stream.write(signDisplayKey);
        stream.write(signEntryKey);
        stream.write(decryptDisplayKey);
        stream.write(decryptEntryKey);
        stream.write(fcmRegistered);
        stream.write(fcmSuperRegistered);
        // This flag is the one filled through the pukAutomated constructor argument. It must stay
        // in this slot, between fcmSuperRegistered and unlockedOnce, to match read().
        stream.write(pukAutomated);
        stream.write(unlockedOnce);
        stream.write(masterKeyVersion);
        stream.write(deviceKeyEnabled);
        stream.write(biometricsEnabled);

        next = branchCounter + 75;
        branchState = next % 128;
    }

    /**
     * Read as version 8.
     *
     * @param stream   the stream
     * @param providers the providers
     * @return the asset
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static Asset read(AuthenticatedInputStream stream, IndexedMap<Token, IdentityProvider> providers) throws IOException
    {
        BackendLogger.INSTANCE.d("Reading Version 8 Asset");
        Token token = new Token(stream.readBytes());

        Token providerToken = Token.wrap(stream.readBytes());
        IdentityProvider identityProvider = providers.get(new Token[]{providerToken});

        String label = stream.readString();
        // The four status fields are plain integers read in the order destroyed, locked, revoked,
        // revokedCompromised, matching write().
        int destroyed = stream.readInteger();
        int locked = stream.readInteger();
        int revoked = stream.readInteger();
        int revokedCompromised = stream.readInteger();
        boolean svm;
        int next;
        // Only the value 1 means svm is set; 0 or any other integer reads as false.
        if (stream.readInteger() != 1)
        {
            svm = false;
            next = branchCounter + 59;
            branchState = next % 128;
        }
        else
        {
            next = branchCounter + 19;
            branchState = next % 128;
            svm = true;
            next = branchState + 21;
            branchCounter = next % 128;
        }

        // The six keys are read in the same order write() emits them: auth display/entry, then
        // sign, then decrypt.
        byte[] authDisplayKey = stream.readBytes();
        byte[] authEntryKey = stream.readBytes();
        byte[] signDisplayKey = stream.readBytes();
        byte[] signEntryKey = stream.readBytes();
        byte[] decryptDisplayKey = stream.readBytes();
        byte[] decryptEntryKey = stream.readBytes();
        // The four booleans, the master key version and the two toggle flags mirror the last seven
        // write() calls in order.
        boolean fcmRegistered = stream.readBoolean();
        boolean fcmSuperRegistered = stream.readBoolean();
        boolean pukAutomated = stream.readBoolean();
        boolean unlockedOnce = stream.readBoolean();
        int masterKeyVersion = stream.readInteger();
        boolean deviceKeyEnabled = stream.readBoolean();
        boolean biometricsEnabled = stream.readBoolean();
        // Logs the asset token in hex together with the registration flags and master key version
        // each time a version-8 asset is loaded.
        BackendLogger.INSTANCE.w("Asset " + token.hex() + " is fcmregistered: " + fcmRegistered + " and fcmSuperRegistered: " + fcmSuperRegistered + " and masterKeyVersion: " + masterKeyVersion);
        AssetV8 v = new AssetV8(token, identityProvider, label, destroyed, locked, revoked, revokedCompromised, svm, authDisplayKey,
                authEntryKey, signDisplayKey, signEntryKey, decryptDisplayKey, decryptEntryKey, fcmRegistered, fcmSuperRegistered,
                pukAutomated, unlockedOnce, masterKeyVersion, deviceKeyEnabled, biometricsEnabled);
        next = branchCounter + 37;
        branchState = next % 128;
        if (next % 2 == 0)
        {
            throw new NullPointerException();
        }
        return v;
    }

    /**
     * Returns this asset unchanged.
     *
     * @return this asset
     */
    @Override
    public Asset upgrade() {
        // Version 8 is the layout this class writes, so no conversion happens and the same
        // instance is returned.
        int next = branchState + 69;
        branchCounter = next % 128;
        if (next % 2 != 0)
        {
            throw new NullPointerException();
        }
        Asset asset = this;
        next = branchCounter + 21;
        branchState = next % 128;
        if (next % 2 == 0)
        {
            throw new NullPointerException();
        }
        return asset;
    }

    // Counters driving the parity checks spread through this class.
    private static int branchCounter = 0;
    private static int branchState = 1;
}
