/*
 * Downloads an encrypted image over HTTP on a background thread, checks the downloaded bytes
 * against an expected SHA-256 hash, decrypts them with AES-CBC and decodes the result as a Bitmap.
 * doInBackground delegates to getImage and wraps the bitmap or the failure in an AsyncTaskResult.
 * getImage runs in a fixed order: fetch, verify the hash of the raw download (IV included), then
 * decrypt bytes 16 onward using the first 16 bytes as IV. A hash mismatch or any cipher failure
 * becomes a ProtocolException carrying one of the status codes below.
 */
package com.lanratec.eid.sdk.backend.protocols;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.lanratec.eid.sdk.backend.channels.ChannelException;
import com.lanratec.eid.sdk.backend.channels.HTTPChannel;
import com.lanratec.eid.sdk.backend.utils.Conversions;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GetSecureDataTask extends AsyncTask<GetSecureDataTask.SecureDataSpec, Void, AsyncTaskResult<Bitmap>> {

    /**
     * Carries the inputs for one download: the AES key bytes, the expected SHA-256 digest of the
     * still-encrypted download, and the URL to fetch.
     */
    public static class SecureDataSpec {

        final byte[] key;
        final byte[] hash;
        final URL url;

        public SecureDataSpec(byte[] secureDataKey, byte[] secureDataHash, URL secureDataUrl) {
            this.key = secureDataKey;
            this.url = secureDataUrl;
            this.hash = secureDataHash;
        }
    }

    /**
     * Hash scheme used to verify the downloaded data
     */

    private static final String SECURE_DATA_HASH_SCHEME = "SHA256";

    /**
     * AES Key type
     */

    private static final String SECURE_DATA_KEY_TYPE = "AES";

    /**
     * Encrypt scheme
     */

    private static final String SECURE_DATA_ENCRYPT_SCHEME = "AES/CBC/PKCS5Padding";

    /**
     * Image format
     */

    private static final Bitmap.CompressFormat IMAGE_FMT = Bitmap.CompressFormat.PNG;

    static final StatusCode SC_SECURE_DATA_NOT_FOUND = StatusCode.create(1501, "Secure data could not be found");
    static final StatusCode SC_SIZE_INVALID = StatusCode.create(1502, "Invalid size specified for secure data");
    static final StatusCode SC_GENERIC_ERROR = StatusCode.create(1503, "Server error while retrieving secure data");
    static final StatusCode SC_HASH_MATCH_ERROR = StatusCode.create(1504, "DATA HASHES DO NOT MATCH");
    static final StatusCode SC_DECRYPT_ERROR = StatusCode.create(1505, "Could not decrypt");

    /**
     * Only specs[0] is read, so any further specs passed to execute are ignored.
     */
    protected AsyncTaskResult<Bitmap> doInBackground(SecureDataSpec... specs) {
        BackendLogger.INSTANCE.d("Secure data download started");

        // Procesar el GetSecureDataTask
        try {
            // Sólo se espera uno.
            SecureDataSpec spec = specs[0];
            Bitmap image = getImage(spec);

            BackendLogger.INSTANCE.d("Secure data download finished");

            if (image != null) {
                return new AsyncTaskResult<>(image);
            }

            // Reached when BitmapFactory cannot decode the decrypted bytes and getImage returns
            // null.
            return new AsyncTaskResult<>(new Exception("Could not obtain image with token " + spec));
        } catch (IOException e) {
            return new AsyncTaskResult<>(e);
        } catch (ChannelException e) {
            return new AsyncTaskResult<>(e);
        } catch (ProtocolException e) {
            return new AsyncTaskResult<>(e);
        }
    }

    public Bitmap getImage(SecureDataSpec secureDataSpec)
            throws IOException, ChannelException, ProtocolException {

        byte[] data;

        // Realiza la solicitud GET de los datos.

        data = HTTPChannel.get(secureDataSpec.url);

        // Comprueba el hash

        boolean valid;
        // The digest covers the whole download, IV plus ciphertext, so it is compared before any
        // decryption takes place.
        try {
            MessageDigest digest = MessageDigest.getInstance(SECURE_DATA_HASH_SCHEME);
            digest.update(data);
            byte[] hash = digest.digest();
            BackendLogger.INSTANCE.d("Checking hashes for secure data. Calced hash: " + Conversions.toHexString(hash) + " expected hash: " + Conversions.toHexString(secureDataSpec.hash));
            valid = Arrays.equals(hash, secureDataSpec.hash);
            if (!valid) {
                // On a mismatch, getImage stops here and no decryption is attempted.
                throw new ProtocolException(SC_HASH_MATCH_ERROR);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Maps a missing digest algorithm to the generic server error code rather than the
            // hash-mismatch code.
            throw new ProtocolException(SC_GENERIC_ERROR);
        }

        // Desencripta el blob

        try {
            Cipher c = Cipher.getInstance(SECURE_DATA_ENCRYPT_SCHEME);
            SecretKeySpec key = new SecretKeySpec(secureDataSpec.key, SECURE_DATA_KEY_TYPE);
            // El IV son los primeros 16 bytes devueltos por el servidor
            IvParameterSpec iv = new IvParameterSpec(data, 0, 16);
            c.init(Cipher.DECRYPT_MODE, key, iv);
            // doFinal strips the PKCS5 padding; a wrong key or corrupted ciphertext usually
            // surfaces as BadPaddingException or IllegalBlockSizeException.
            data = c.doFinal(data, 16, data.length - 16);
        } catch (InvalidKeyException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
            // Every cryptographic failure is reported under the single code 1505, so callers
            // cannot tell them apart.
            throw new ProtocolException(SC_DECRYPT_ERROR);
        }
        // Returns null when the plaintext is not a decodable image, which doInBackground turns
        // into an error result.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
