package com.lanratec.eid.sdk.backend.security;

import android.content.Context;
import android.util.Base64;

import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * An implementation of the {@link PasswordGarbler} interface that stores a random
 * password in the internal storage and encrypts it with a cipher supplied by
 * derived classes.
 */
public abstract class EncrPasswordGarbler implements PasswordGarbler, Loggable {

    /** Size of the generated password (in bytes). */
    private static final int PASS_SIZE = 32;

    /** Size of the buffer used during password file read. */
    private static final int BUFFER_SIZE = 256;

    /** The context instance. */
    private final Context context;

    /** The name of the password file. */
    private final String fileName;

    /**
     * Constructs an instance of the class.
     *
     * @param context
     *  The context instance.
     *
     * @param fileName
     *  The name of the password file.
     */
    public EncrPasswordGarbler(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    /**
     * Get the context instance.
     *
     * @return
     *  The context instance.
     */
    protected final Context getContext() {
        return context;
    }

    /**
     * Method used to create the cipher for password encryption.
     *
     * @return
     *  The initialized cipher object.
     */
    protected abstract Cipher createEncryptCipher()
        throws GeneralSecurityException, IOException;

    /**
     * Method used to create the cipher for password decryption.
     *
     * @return
     *  The initialized cipher object.
     */
    protected abstract Cipher createDecryptCipher()
        throws GeneralSecurityException, IOException;

    /**
     * Get the length of the password returned by the
     * {@link #ungarble()} method.
     *
     * @return
     *  The length of the password.
     */
    @Override
    public abstract int getLength();

    /**
     * Get the password.
     *
     * @return The password.
     */
    @Override
    public char[] ungarble() throws IOException, GeneralSecurityException {
        char[] password;

        // openFileOutput and openFileInput use getFilesDir(), so this existence check looks at the
        // same file they read and write.
        File passwordFile = new File(context.getFilesDir(), fileName);
        // The first call creates the file and later calls decrypt it. An existing but unreadable
        // or undecryptable file makes this method throw rather than regenerate.
        if (!passwordFile.exists()) {
            // Generate password and write it to the password file
            BackendLogger.INSTANCE.d("Generating new password and creating " + passwordFile.getName());
            password = generatePassword();
        } else {
            // Read password from the file
            BackendLogger.INSTANCE.d("Extracting password from " + passwordFile.getName());
            password = readPassword();
        }

        return password;
    }


    /**
     * Returns a tag <CODE>String</CODE> which will be appended to every logged
     * message.
     *
     * @return The tag <CODE>String</CODE>.
     */
    @Override
    public String getLogTag() {
        // The tag is the runtime subclass name, not this abstract class.
        return this.getClass().getSimpleName();
    }

    /**
     * Generate the password and write it to the password file.
     *
     * @return The successfully generated password.
     *
     * @throws IOException
     *  If an IO error occurs.
     *
     * @throws GeneralSecurityException
     *  If a security error occurs.
     */
    private char[] generatePassword() throws IOException, GeneralSecurityException {

        // Generate a random password
        byte[] password = SecUtils.generateRandom(PASS_SIZE);

        // Encrypt the generated password and write it to file

        // Initialize the cipher
        Cipher cipher = createEncryptCipher();
        OutputStream os = null;
        try {
            // MODE_PRIVATE keeps the file private to this app and replaces any earlier content.
            // The cipher is created first, so a cipher failure leaves no file behind.
            os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            os.write(cipher.doFinal(password));
        } finally {
            if (os != null) {
                os.close();
            }
        }

        // Encode the obtained password in Base64
        return encodePassword(password);
    }

    /**
     * Read the password from the password file.
     *
     * @return The retrieved password.
     *
     * @throws IOException
     *  If an IO error occurs.
     *
     * @throws GeneralSecurityException
     *  If a security error occurs.
     */
    private char[] readPassword() throws IOException, GeneralSecurityException {

        // Decrypt the stored password

        // Initialize the cipher
        Cipher cipher = createDecryptCipher();
        byte[] buffer = new byte[BUFFER_SIZE];
        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        InputStream is = null;
        try {
            is = context.openFileInput(fileName);
            while (true) {
                // The file is fed to the cipher in chunks of up to BUFFER_SIZE bytes, so its
                // length is not limited by the buffer.
                int len = is.read(buffer);
                if (len == -1) {
                    break;
                }
                // A block cipher hands back what it has decrypted so far; the rest comes with
                // doFinal.
                byte[] part = cipher.update(buffer, 0, len);
                if (part != null) {
                    decrypted.write(part);
                }
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }

        // Both paths return the same Base64 form, so a password generated on one call equals the
        // one read back on later calls.
        decrypted.write(cipher.doFinal());
        return encodePassword(decrypted.toByteArray());
    }

    /**
     * Encode the provided password in Base64.
     *
     * @param password
     *  The password to be encoded.
     *
     * @return
     *  The encoded password.
     */
    private static char[] encodePassword(byte[] password) {
        // Encode the provided password
        String passwordB64 = Base64.encodeToString(password, Base64.NO_PADDING | Base64.NO_WRAP);

        // Erase unencoded password from memory
        SecUtils.erase(password);

        // Base64 without padding or line breaks turns the 32 random bytes into 43 characters (32 ×
        // 4 / 3 = 42.67, rounded up). The raw bytes have already been overwritten, so the caller
        // owns the only returned copy.
        return passwordB64.toCharArray();
    }
}
