package com.lanratec.eid.sdk.backend.security;

import com.lanratec.eid.sdk.backend.utils.Conversions;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;

public final class SecUtils {

    /** Sixteen zero bytes, the IV of the AES-CBC blocks that carry none. */
    public static final IvParameterSpec NULL_IV = new IvParameterSpec(new byte[16]);

    private static final SecureRandom RANDOM = new SecureRandom();

    private SecUtils() {
    }

    public static byte[] generateRandom(int length) {
        byte[] out = new byte[length];
        RANDOM.nextBytes(out);
        return out;
    }

    /** Zero-fills each array; null arrays are skipped. */
    public static void erase(byte[]... arrays) {
        for (byte[] array : arrays) {
            if (array != null) {
                Arrays.fill(array, (byte) 0);
            }
        }
    }

    /** Compares in time that does not depend on where the arrays differ. */
    public static boolean equals(byte[] first, byte[] second) {
        if (first == null || second == null || first.length != second.length) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < first.length; i++) {
            diff |= first[i] ^ second[i];
        }
        return diff == 0;
    }

    public static RSAPublicKey createPublicKeyFromX509Encoding(byte[] encoded) throws InvalidKeySpecException {
        try {
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeySpecException(e);
        }
    }

    /**
     * The digits of a code sent as the hex of its ASCII text; a character that is no digit throws
     * IllegalArgumentException.
     */
    public static ArrayList<Integer> extractNonce(String hexPayload) {
        String text = Conversions.fromAsciiHexString(hexPayload);
        ArrayList<Integer> digits = new ArrayList<>(text.length());
        for (char c : text.toCharArray()) {
            if (!Character.isDigit(c)) {
                throw new IllegalArgumentException("Not a digit: " + c);
            }
            digits.add(c - '0');
        }
        return digits;
    }
}
