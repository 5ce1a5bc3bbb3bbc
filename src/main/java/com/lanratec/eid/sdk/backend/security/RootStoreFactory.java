package com.lanratec.eid.sdk.backend.security;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Creates and holds the shared root store.
 */
public class RootStoreFactory {

    /** The root store. */
    private static volatile RootStore rootStore;

    /** Guards the creation of the root store. */
    private static final Lock lock;

    static {
        lock = new ReentrantLock();
    }

    /**
     * Instantiates a new root store factory.
     */
    private RootStoreFactory() {
    }

    /**
     * Creates the root store if it does not exist yet.
     *
     * @param context
     *            the context
     * @throws InvalidPasswordException
     *             the invalid password exception
     */
    public static synchronized void init(Context context) throws InvalidPasswordException {
        // IOException and GeneralSecurityException are rethrown as unchecked RuntimeException, so
        // callers only declare InvalidPasswordException.
        try {
            // Once a store exists, later calls do nothing.
            if (rootStore == null) {
                lock.lock();
                try {
                    PasswordGarbler garbler = createPasswordGarbler(context);
                    rootStore = new RootKeyStore(context, garbler);
                } finally {
                    lock.unlock();
                }
                // Loads the new store, routed through its dispatcher. The cast holds because the
                // store was just created as a RootKeyStore.
                ((RootKeyStore) rootStore).load();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets the root store.
     *
     * @return the root store
     */
    public static RootStore get() {
        // Callers must run init before get, or this throws.
        if (rootStore == null) {
            throw new IllegalStateException("Root store not yet initialized");
        }
        return rootStore;
    }

    /**
     * Creates the password garbler, backed by the Android key store when available.
     *
     * @param context
     *            the context
     * @return the password garbler
     * @throws GeneralSecurityException
     *             the general security exception
     */
    private static PasswordGarbler createPasswordGarbler(Context context)
            throws GeneralSecurityException {
        // The Android key store garbler is preferred. The other garbler is only used when it is
        // unavailable.
        if (EncrPasswordGarblerAks.isAvailable()) {
            // The key alias is a digest of the plain name, not the name itself.
            return new EncrPasswordGarblerAks(context, hashAlias("aks"));
        } else {
            return new EncrPasswordGarblerEmb(context, hashAlias("hc"));
        }
    }

    /**
     * Hashes an alias with MD5 and encodes it as Base64 without padding or line wraps.
     *
     * @param plainAlias
     *            the plain alias
     * @return the string
     * @throws GeneralSecurityException
     *             the general security exception
     */
    private static String hashAlias(String plainAlias)
            throws GeneralSecurityException {
        // An MD5 digest is 16 bytes. Base64 without padding turns it into 22 characters (128 bits
        // / 6 rounds up to 22).
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // getBytes uses the default charset, which encodes the ASCII aliases used here the same
        // way in common charsets.
        byte[] messageDigest = digest.digest(plainAlias.getBytes());
        return Base64.encodeToString(messageDigest, Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
