// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric does not have: a host
// (a test or the example) registers it with install(). It keeps software keys in memory for this
// process and offers what CryptoManager and the password garblers call: the KeyStore,
// KeyPairGenerator EC and RSA from a KeyGenParameterSpec, and SecretKeyFactory AES with KeyInfo.
// It also serves the device's default key store type, BKS, which install() makes the default: Bouncy
// Castle's store, taking and giving key entries without a password as the device's does.
package com.lanratec.eid.stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";
    private static final String DEFAULT_TYPE = "BKS";

    /** The entries of the one key store of this process, by alias. */
    private static final Map<String, KeyStore.Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android key store");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        for (String algorithm : new String[]{KeyProperties.KEY_ALGORITHM_EC, KeyProperties.KEY_ALGORITHM_RSA}) {
            putService(new Service(this, "KeyPairGenerator", algorithm, Generator.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new Generator(algorithm);
                }
            });
        }
        putService(new Service(this, "SecretKeyFactory", KeyProperties.KEY_ALGORITHM_AES, Factory.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Factory();
            }
        });
    }

    /** Registers the providers once; later calls change nothing. */
    public static void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        if (Security.getProvider(DEFAULT_TYPE) == null) {
            // Ahead of any other provider of BKS, as on the device.
            Security.insertProviderAt(new Provider(DEFAULT_TYPE, "1.0", "The device's default key store") {
                {
                    putService(new Service(this, "KeyStore", DEFAULT_TYPE, DefaultStore.class.getName(), null, null) {
                        @Override
                        public Object newInstance(Object parameter) {
                            return new DefaultStore();
                        }
                    });
                }
            }, 1);
        }
        Security.setProperty("keystore.type", DEFAULT_TYPE);
    }

    /** A certificate that only carries the public key of a generated pair. */
    static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        /**
         * Accepts any key without checking it, whereas the Android key store gives an X.509
         * certificate whose verify checks the signature.
         */
        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "PublicKeyCertificate(" + publicKey.getAlgorithm() + ")";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            if (entry instanceof KeyStore.SecretKeyEntry) {
                return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            }
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getPrivateKey() : null;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) {
            ENTRIES.put(alias, entry);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        /**
         * Gives the time of the call, not the entry's creation time that the Android key store
         * reports.
         */
        @Override
        public Date engineGetCreationDate(String alias) {
            return ENTRIES.containsKey(alias) ? new Date() : null;
        }

        /**
         * Throws, whereas the Android key store imports a key with its chain through setKeyEntry.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("Use setEntry");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Use setEntry");
        }

        /**
         * Throws, whereas the Android key store stores a trusted certificate.
         */
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("Use setEntry");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Does nothing, whereas the Android key store throws UnsupportedOperationException.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * Ignores both arguments, whereas the Android key store refuses a non-null stream.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** The device's default store: a key entry may be set and read without a password. */
    public static final class DefaultStore extends BcKeyStoreSpi.Std {
        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection)
                throws java.security.KeyStoreException {
            if (entry instanceof KeyStore.SecretKeyEntry && protection instanceof KeyStore.PasswordProtection) {
                engineSetKeyEntry(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey(),
                        ((KeyStore.PasswordProtection) protection).getPassword(), null);
            } else {
                super.engineSetEntry(alias, entry, protection);
            }
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
                throws java.security.KeyStoreException, java.security.NoSuchAlgorithmException,
                java.security.UnrecoverableEntryException {
            if (protection == null && engineIsKeyEntry(alias) && engineGetKey(alias, null) instanceof SecretKey) {
                return new KeyStore.SecretKeyEntry((SecretKey) engineGetKey(alias, null));
            }
            return super.engineGetEntry(alias, protection);
        }
    }

    /** Makes a software key pair and keeps it under the spec's alias. */
    public static final class Generator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;

        Generator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("Needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Needs a KeyGenParameterSpec");
            }
            spec = (KeyGenParameterSpec) params;
        }

        /**
         * Uses only the spec's alias, curve and key size; unlike the Android key store, it neither
         * keeps nor enforces the purposes, digests or user-authentication rules.
         */
        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                if (KeyProperties.KEY_ALGORITHM_EC.equals(algorithm)) {
                    AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                    generator.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"));
                } else {
                    generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                }
                KeyPair pair = generator.generateKeyPair();
                ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                        new Certificate[]{new PublicKeyCertificate(pair.getPublic())}));
                return pair;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Describes a stored AES key: kept in software, never in secure hardware. */
    public static final class Factory extends SecretKeyFactorySpi {
        @Override
        protected SecretKey engineGenerateSecret(KeySpec keySpec) {
            throw new UnsupportedOperationException("Keys are imported with KeyStore.setEntry");
        }

        /**
         * Reports every key as imported, software-only and for encryption and decryption, and
         * ignores the requested spec class; the Android key store reports each key's own origin,
         * security level and purposes.
         */
        @Override
        protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) {
            String alias = null;
            synchronized (ENTRIES) {
                for (Map.Entry<String, KeyStore.Entry> entry : ENTRIES.entrySet()) {
                    if (entry.getValue() instanceof KeyStore.SecretKeyEntry
                            && ((KeyStore.SecretKeyEntry) entry.getValue()).getSecretKey().equals(key)) {
                        alias = entry.getKey();
                    }
                }
            }
            int purposes = KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT;
            return new KeyInfo(alias, false, KeyProperties.ORIGIN_IMPORTED, key.getEncoded().length * 8, null, null, null,
                    purposes, new String[0], new String[0], new String[0], new String[0], false, 0, 0,
                    false, false, false, false, false, false, KeyProperties.SECURITY_LEVEL_SOFTWARE, -1);
        }

        @Override
        protected SecretKey engineTranslateKey(SecretKey key) {
            return key;
        }
    }
}
