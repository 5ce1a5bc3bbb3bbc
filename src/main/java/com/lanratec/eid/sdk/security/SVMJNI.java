/*
 * Passes byte arrays to the encrypt and decrypt routines of a native library, and checks the
 * arguments in Java before each native call. Both wrappers apply the same checks: data and key
 * must be non-null, the declared length must equal the array length, and the key must be exactly
 * 1024 bytes. Any failed check throws GeneralSecurityException before native code runs. After the
 * call, an Exception thrown by the native routine or a null result is also reported as
 * GeneralSecurityException.
 */
package com.lanratec.eid.sdk.security;

import com.lanratec.eid.sdk.backend.utils.Conversions;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.security.GeneralSecurityException;

/**
 * Class that operates as a JNI interface to interact with the SVM library (C/C++)
 */
public class SVMJNI {

    // Static block that loads the native SVM library
    static {
        // Runs once when the class is initialized; if the library cannot be found, loadLibrary
        // throws UnsatisfiedLinkError and no method of this class can be used.
        System.loadLibrary("SVM");
    }

    /**
     * Function that is defined by SVM library
     */
    public static native byte[] encrypt(byte[] data, int data_length, byte[] key);

    /**
     * Wrapper function of function that is defined by SVM library
     * @throws GeneralSecurityException
     */
    public static byte[] encryptWrapper(byte[] data, int data_length, byte[] key) throws GeneralSecurityException {

        byte[] ciphertext;

        if (data == null) {
            throw new GeneralSecurityException("Data is null");
        }
        if (key == null) {
            throw new GeneralSecurityException("Key is null");
        }

        // The length is passed to native code as a separate argument, so this check keeps it equal
        // to the real array size; a 16-byte array sent with data_length 32 is rejected.
        if (data.length != data_length) {
            throw new GeneralSecurityException("Length of data and sent data_length do not match up");
        }

        // Only a key of exactly 1024 bytes reaches the native call; a 512-byte key fails here.
        if (key.length != 1024) {
            throw new GeneralSecurityException("Key is not proper length 1024");
        }

        BackendLogger.INSTANCE.d("SVMJNI", "Encrypting with SVM");
        BackendLogger.INSTANCE.d("SVMJNI", "Plaintext length: " + data_length + " - Real length: " + data.length);
        BackendLogger.INSTANCE.d("SVMJNI", "Key length: " + key.length);


        try {
            ciphertext = encrypt(data, data_length, key);
        } catch (Exception e) {
            BackendLogger.INSTANCE.e("SVM JNI threw error");
            // The cause is logged here because the GeneralSecurityException thrown next carries
            // only a message.
            BackendLogger.INSTANCE.e(e);
            throw new GeneralSecurityException("Could not encrypt data");
        }

        if (ciphertext == null) {
            BackendLogger.INSTANCE.e("SVM JNI return NULL value");
            throw new GeneralSecurityException("Could not encrypt data");
        }


        return ciphertext;
    }

    /**
     * Function that is defined by SVM library
     */
    public static native byte[] decrypt(byte[] ciphertext, int ciphertext_length, byte[] key, int plaintext_length);

    /**
     * Wrapper function of function that is defined by SVM library
     * @throws GeneralSecurityException
     */
    public static byte[] decryptWrapper(byte[] data, int data_length, byte[] key, int plain_length) throws GeneralSecurityException {

        byte[] plaintext;

        if (data == null) {
            throw new GeneralSecurityException("Data is null");
        }
        if (key == null) {
            throw new GeneralSecurityException("Key is null");
        }

        if (data.length != data_length) {
            throw new GeneralSecurityException("Length of data and sent data_length do not match up");
        }

        if (key.length != 1024) {
            throw new GeneralSecurityException("Key is not proper length 1024");
        }

        BackendLogger.INSTANCE.d("Decrypting with SVM");
        BackendLogger.INSTANCE.d("Ciphertext: " + Conversions.toHexString(data));
        BackendLogger.INSTANCE.d("Ciphertext length: " + data_length + " - Real length: " + data.length);
        BackendLogger.INSTANCE.d("Key length: " + key.length);


        try {
            // plain_length goes to the native routine without any check in this wrapper.
            plaintext = decrypt(data, data_length, key, plain_length);
        } catch (Exception e) {
            BackendLogger.INSTANCE.e("SVM JNI threw error");
            BackendLogger.INSTANCE.e(e);
            throw new GeneralSecurityException("Could not decrypt data");
        }

        if (plaintext == null) {
            BackendLogger.INSTANCE.e("SVM JNI return NULL value");
            throw new GeneralSecurityException("Could not decrypt data");
        }

        // The requested and actual plaintext lengths are only logged here, not compared.
        BackendLogger.INSTANCE.d("Plaintext length: " + plain_length + " - Real length: " + plaintext.length);

        return plaintext;
    }

}
