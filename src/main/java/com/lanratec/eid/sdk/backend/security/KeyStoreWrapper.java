/*
 * Loads a key store of a given type from a stream, using the password returned by a
 * PasswordGarbler, in one of three modes chosen by the protected flags trustAnchor and tlsChain.
 * In trust-anchor mode the stream is AES-CBC decrypted with a Base64-decoded key and kept as
 * encodedPublicKey. In TLS-chain mode the decrypted text is split into PEM certificates that fill
 * an empty KeyStore. Otherwise the stream is loaded as a password-protected store, which store can
 * later write back.
 */
package com.lanratec.eid.sdk.backend.security;

import android.util.Base64;

import com.lanratec.eid.sdk.backend.utils.Conversions;
import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.managers.CryptoManager;
import com.lanratec.eid.sdk.utils.BackendLogger;
import com.lanratec.eid.sdk.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.crypto.SecretKey;

public class KeyStoreWrapper implements Loggable {

    /**
     * KeyStore type name passed to KeyStore.getInstance on every load; the constructor rejects
     * null.
     */
    private final String storeType;
    /**
     * Null until the first load, and replaced on each later call.
     */
    private KeyStore keyStore;
    /**
     * Set only in trust-anchor mode.
     */
    protected byte[] encodedPublicKey;
    /**
     * Read by load, where trustAnchor is checked first, so it wins when both are true.
     */
    protected boolean trustAnchor = false, tlsChain = false;

    
    
    public KeyStoreWrapper(String storeType)
    {
        if (storeType == null) {
            throw new IllegalArgumentException(getLogTag() + " needs valid KeyStore instance");
        }
        
        this.storeType = storeType;
    }

    
    
    public void load(final InputStream inputStream, final PasswordGarbler password) throws GeneralSecurityException, InvalidPasswordException
    {
        if (password == null) {
            throw new IllegalArgumentException("Cannot load " + getLogTag() + " without password");
        }
        
        // The new instance is assigned before any loading, so a load that then fails still
        // replaces the previous store.
        keyStore = KeyStore.getInstance(storeType);
        
        try {
            
            BackendLogger.INSTANCE.d("garbler.ungarble: %s", password.ungarble());
            
            if (trustAnchor) {
                BackendLogger.INSTANCE.d("is Trust anchor");
                char[] key = password.ungarble();

                // The ungarbled password here is the Base64 text of the raw AES key bytes, not a
                // store password.
                SecretKey secretKey = CryptoManager.INSTANCE.generateAesKeyObjectFromBytes(Base64.decode(String.valueOf(key), Base64.DEFAULT));

                int available;
                byte[] bytes;

                // The buffer is sized from what available() reports and is treated as the whole
                // encrypted blob.
                available = inputStream.available();
                bytes = new byte[available];
                inputStream.read(bytes);

                encodedPublicKey = CryptoManager.INSTANCE.decryptCBC(bytes, secretKey);

                BackendLogger.INSTANCE.d("der encoded public key hex: %s", StringUtil.asHex(encodedPublicKey));
                // Returns without calling keyStore.load, so the KeyStore created above stays
                // uninitialised in this mode.
                return;
            } else if (tlsChain) {
                BackendLogger.INSTANCE.d("is tls certs");
                char[] key = password.ungarble();
                BackendLogger.INSTANCE.d("is tls certs ungarbled");
                SecretKey secretKey = CryptoManager.INSTANCE.generateAesKeyObjectFromBytes(Base64.decode(String.valueOf(key), Base64.DEFAULT));
                BackendLogger.INSTANCE.d("is tls certs key created");
                int available = inputStream.available();
                byte[] bytes = new byte[available];
                inputStream.read(bytes);
                byte[] data = CryptoManager.INSTANCE.decryptCBC(bytes, secretKey);
                BackendLogger.INSTANCE.d("is tls certs got content");
                String keystoreContent = new String(data, StandardCharsets.UTF_8);

                // Removing the begin markers leaves the Base64 bodies, each closed by an end marker
                // and decoded as one DER certificate.
                String certChain = keystoreContent.replace("-----BEGIN CERTIFICATE-----", "");
                BackendLogger.INSTANCE.d("is tls certs chain: %s", certChain);

                //Fill the keystore
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                ArrayList<byte[]> chain = new ArrayList<>();
                for (String cert : certChain.split("-----END CERTIFICATE-----")) {
                    // Example: text holding two PEM blocks splits into two Base64 bodies plus a
                    // whitespace-only tail after the last end marker, which this check drops.
                    if (!cert.trim().isEmpty()) {
                        chain.add(Base64.decode(cert, Base64.DEFAULT));
                    }
                }

                ArrayList<X509Certificate> certificateList = new ArrayList<X509Certificate>();

                BackendLogger.INSTANCE.d("converting to X509Certificates");
                // Loading a null stream initialises an empty store, which setCertificateEntry
                // requires.
                keyStore.load(null, "".toCharArray()); //load empty keystore

                for (int i = 0; i < chain.size(); i++) {
                    certificateList.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(chain.get(i))));  //add new one
                    // Aliases are the chain positions "0", "1" and so on, in file order.
                    keyStore.setCertificateEntry(Integer.toString(i), certificateList.get(i));  //add to keystore
                }

                BackendLogger.INSTANCE.d("finished tls");
            } else {
                keyStore.load(inputStream, password.ungarble());
            }

        } catch (IOException ioe) {
            // KeyStore.load reports a wrong password as an IOException, so every IOException here,
            // stream read errors included, surfaces as InvalidPasswordException.
            throw new InvalidPasswordException(ioe);
        }
    }



    /**
     * Needs a keyStore already loaded; it logs the aliases, then writes the store protected by the
     * ungarbled password.
     */
    protected final void store(final OutputStream outputStream, final PasswordGarbler password) throws IOException, GeneralSecurityException     {
        BackendLogger.INSTANCE.d("Writing store with aliases " + Conversions.format(getKeyStore().aliases()) + " to disk");
        getKeyStore().store(outputStream, password.ungarble());
    }



    @Override
    public String getLogTag()
    {
        // Uses the runtime class name, so subclasses log under their own name.
        return getClass().getSimpleName();
    }
    
    protected final KeyStore getKeyStore()
    {
        return keyStore;
    }
}
