/*
 * Static, stateless helpers that turn bytes into hex text and back, text into ASCII bytes, and
 * ints, status codes and enumerations into display strings. The ASCII hex pair lets text such as
 * digit codes travel as hex.
 */
package com.lanratec.eid.sdk.backend.utils;

import com.lanratec.eid.sdk.backend.protocols.StatusCode;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

/**
 * Hex and ASCII forms of the bytes that travel to the server. Hex is written in lower case and read
 * in either case.
 */
public final class Conversions {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Conversions() {
    }

    public static String toHexString(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift sign-extends a negative byte, so the mask keeps only four bits: 0xA5 is
            // -91, and -91 >> 4 is -6, whose low four bits are 10, giving 'a', then 5, giving
            // "a5".
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }

    /**
     * An odd length or a character that is no hex digit throws IllegalArgumentException.
     */
    public static byte[] toByteArray(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex string of odd length " + hex.length());
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // The first character of each pair is the high nibble: "aB" becomes 0xab.
            out[i] = (byte) ((hexDigit(hex.charAt(2 * i)) << 4) | hexDigit(hex.charAt(2 * i + 1)));
        }
        return out;
    }

    private static int hexDigit(char c) {
        // Character.digit returns -1 for a non-digit and accepts both letter cases.
        int digit = Character.digit(c, 16);
        if (digit < 0) {
            throw new IllegalArgumentException("Not a hex digit: " + c);
        }
        return digit;
    }

    public static byte[] toAsciiByteArray(String text) {
        // Characters outside ASCII become '?' in the bytes, because getBytes replaces what the
        // charset cannot encode.
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** The hex form of the text's ASCII bytes: "A1" becomes "4131". */
    public static String toAsciiHexString(String text) {
        return toHexString(toAsciiByteArray(text));
    }

    public static String fromAsciiHexString(String hex) {
        // Bytes of 0x80 and above decode to the Unicode replacement character, not to their own
        // values.
        return new String(toByteArray(hex), StandardCharsets.US_ASCII);
    }

    /**
     * Exactly length bytes: the ASCII text, then zeros; a longer text is cut at length.
     */
    public static byte[] toAsciiZeroPaddedByteArray(String text, int length) {
        byte[] ascii = toAsciiByteArray(text);
        byte[] out = new byte[length];
        // The new array is already zero, so only the copy is needed: "AB" with length 4 gives 41
        // 42 00 00, and with length 1 gives 41.
        System.arraycopy(ascii, 0, out, 0, Math.min(ascii.length, length));
        return out;
    }

    /** The value in hex, zero-padded on the left to width digits: 2304 with width 8 is "00000900". */
    public static String toHexPadd(int value, int width) {
        // A negative value gives all eight digits of its two's complement (-1 is "ffffffff"), and
        // a value wider than width is not cut.
        StringBuilder hex = new StringBuilder(Integer.toHexString(value));
        while (hex.length() < width) {
            hex.insert(0, '0');
        }
        return hex.toString();
    }

    /** "code: message", either part alone when the other is null, null when both are. */
    public static String join(StatusCode code, String message) {
        if (code == null) {
            return message;
        }
        return message == null ? code.toString() : code + ": " + message;
    }

    /** The elements as "[a, b]". */
    public static String format(Enumeration<String> elements) {
        StringBuilder out = new StringBuilder("[");
        // An empty enumeration gives "[]"; the separator is added only while more elements remain,
        // so none trails the last.
        while (elements.hasMoreElements()) {
            out.append(elements.nextElement());
            if (elements.hasMoreElements()) {
                out.append(", ");
            }
        }
        return out.append(']').toString();
    }
}
