/*
 * Keeps the app's secret keys in a key store file called "root" in the app's private files
 * directory, using the garbler as the password argument when loading and storing. Each public
 * method and private helper packs its arguments into an array and calls dispatch, which computes a
 * selector from three numbers and runs one static implementation. Looking up an alias creates,
 * stores and saves a new key if the alias is absent, then reads the entry back. Keys are read from
 * the store that load fills or creates.
 */
package com.lanratec.eid.sdk.backend.security;

import android.content.Context;

import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

final class RootKeyStore extends KeyStoreWrapper implements RootStore, Loggable {

    private final Context context;

    private final PasswordGarbler garbler;

    RootKeyStore(final Context context, final PasswordGarbler garbler) {
        super(KeyStore.getDefaultType());
        // Holding the application context means the store never keeps the caller's own Context,
        // such as an Activity, alive.
        this.context = context.getApplicationContext();
        this.garbler = garbler;
    }

    /**
     * Reads the "root" file into the wrapped store, or starts an empty store when the file is
     * absent.
     */
    public final void load() throws IOException, GeneralSecurityException, InvalidPasswordException {
        dispatch(new Object[]{this}, -1498495315 * 420819829, 1498495315 * 1188232929,
                System.identityHashCode(this));
    }

    @Override
    public final SecretKey getSecretKey(final String alias, final String algorithm) throws GeneralSecurityException {
        return (SecretKey) dispatch(new Object[]{this, alias, algorithm}, 241442409 * 1577026553,
                -241442409 * 199811143, System.identityHashCode(this));
    }

    @Override
    public final Mac getMac(final String alias, final String algorithm) throws GeneralSecurityException {
        return (Mac) dispatch(new Object[]{this, alias, algorithm}, -1672805481 * -1252149132,
                1672805481 * -65053775, System.identityHashCode(this));
    }

    @Override
    public final String getLogTag() {
        return (String) dispatch(new Object[]{this}, -1905545667 * 691750774, 1905545667 * -1135776159,
                System.identityHashCode(this));
    }

    /**
     * Unlike the instance methods, this passes the current time rather than an identity hash as
     * the third number.
     */
    private static SecretKey generateSecretKey(final String algorithm) throws GeneralSecurityException {
        return (SecretKey) dispatch(new Object[]{algorithm}, 2085687037 * 1430988584, -2085687037 * 1430988584,
                (int) System.currentTimeMillis());
    }

    private void saveStore() throws IOException, GeneralSecurityException {
        dispatch(new Object[]{this}, 75413985 * 2144188230, -75413985 * 643815651, System.identityHashCode(this));
    }

    private static Object generateKey(Object[] args) {
        try {
            String algorithm = (String) args[0];
            // The generator is not initialised, so the key size and randomness come from the
            // provider's defaults for the algorithm.
            return KeyGenerator.getInstance(algorithm).generateKey();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static Object loadSecretKey(Object[] args) {
        try {
            RootKeyStore rootKeyStore = (RootKeyStore) args[0];
            String alias = (String) args[1];
            String algorithm = (String) args[2];
            // Create and persist a new key the first time an alias is requested
            if (!rootKeyStore.getKeyStore().containsAlias(alias)) {
                KeyStore.SecretKeyEntry keyEntry = new KeyStore.SecretKeyEntry(generateSecretKey(algorithm));
                // The entry has a null password, which matches the null protection used by
                // getEntry below.
                rootKeyStore.getKeyStore().setEntry(alias, keyEntry, new KeyStore.PasswordProtection(null));
                try {
                    rootKeyStore.saveStore();
                } catch (IOException e) {
                    // An IOException from saving is wrapped here, so callers see a
                    // RuntimeException rather than the IOException.
                    throw new RuntimeException(e);
                }
                // The algorithm is used only when the key is first created; a later call with a
                // different algorithm returns the existing key unchanged.
                BackendLogger.INSTANCE.d("Added " + algorithm + " key with alias '" + alias + "' to root store");
            }

            KeyStore.Entry entry = rootKeyStore.getKeyStore().getEntry(alias, null);
            if (entry instanceof KeyStore.SecretKeyEntry) {
                SecretKey secretKey = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
                BackendLogger.INSTANCE.d("Retrieved '" + alias + "'");
                return secretKey;
            }
            // Reached when the alias holds a different kind of entry, such as a private key or
            // certificate.
            throw new UnrecoverableKeyException("Cannot retrieve secret key '" + alias + "'");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static Object saveStore(Object[] args) {
        try {
            RootKeyStore rootKeyStore = (RootKeyStore) args[0];
            // Every save replaces the whole file with the current contents.
            try (OutputStream fos = rootKeyStore.context.openFileOutput("root", Context.MODE_PRIVATE)) {
                rootKeyStore.store(fos, rootKeyStore.garbler);
            }
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static Object loadStore(Object[] args) {
        try {
            RootKeyStore rootKeyStore = (RootKeyStore) args[0];
            // getFilesDir is the directory where openFileOutput writes, so this is the same file
            // that saveStore writes.
            File file = new File(rootKeyStore.context.getFilesDir(), "root");
            if (!file.exists()) {
                BackendLogger.INSTANCE.d(file.getAbsolutePath() + " does not yet exist");
                BackendLogger.INSTANCE.d("Created new key store of type " + KeyStore.getDefaultType());
                // Loading null makes an empty store in memory; no file is written until the first
                // key is added.
                rootKeyStore.load(null, rootKeyStore.garbler);
                return null;
            }
            BackendLogger.INSTANCE.d(file.getAbsolutePath() + " exists");
            try (InputStream fis = new FileInputStream(file)) {
                rootKeyStore.load(fis, rootKeyStore.garbler);
            }
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static Object createMac(Object[] args) {
        try {
            RootKeyStore rootKeyStore = (RootKeyStore) args[0];
            String secretKeyAlias = (String) args[1];
            String algorithm = (String) args[2];
            // The arguments and numbers match getSecretKey's call, so the key is found, or
            // created, the same way.
            SecretKey secretKey = (SecretKey) dispatch(new Object[]{rootKeyStore, secretKeyAlias, algorithm},
                    241442409 * 1577026553, -241442409 * 199811143, System.identityHashCode(rootKeyStore));
            // One algorithm name is used for both the key and the Mac, so it must be valid for
            // KeyGenerator and Mac, as HmacSHA256 is.
            Mac mac = Mac.getInstance(algorithm);
            mac.init(secretKey);
            return mac;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Routes a call to its implementation; the selector is computed from the three numbers
    public static Object dispatch(Object[] args, int key1, int key2, int seed) {
        Object result;
        // The selector depends on all three ints; any result other than 1 to 5 falls to the
        // default case.
        switch (-515 * key1 + 517 * key2 + -516 * (~(~key2 | seed) | ~(~seed | key1) | ~(~seed | key2))
                + 516 * (~(~key1 | ~key2 | seed) | ~(~key1 | ~seed | key2))
                + 516 * (~(~key1 | key2) | ~(~seed | key2))) {
            case 1: {
                RootKeyStore rootKeyStore = (RootKeyStore) args[0];
                // The log tag is the class's simple name.
                result = rootKeyStore.getClass().getSimpleName();
                break;
            }
            case 2:
                result = loadSecretKey(args);
                break;
            case 3:
                result = saveStore(args);
                break;
            case 4:
                result = loadStore(args);
                break;
            case 5:
                result = createMac(args);
                break;
            default:
                // Any unmatched selector ends here and treats args[0] as an algorithm name.
                result = generateKey(args);
                break;
        }
        return result;
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so the cast does nothing at run time and the original throwable,
        // checked or not, propagates unchanged; the RuntimeException return type lets callers
        // write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
