/*
 * Wraps a 16-byte identifier built from raw bytes or from 32 hex characters. Tokens are equal by
 * content and ordered by their hex text. Both constructors reject null or wrongly sized input with
 * IllegalArgumentException. The byte constructor keeps the caller's array itself, and asBytes
 * returns that same array, so changing it changes the token.
 */
package com.lanratec.eid.sdk.backend.utils;

import com.lanratec.eid.sdk.utils.BackendLogger;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class Token implements Serializable, Comparable {
    public static final int LENGTH = 16;
    private final byte[] bytes;

    public Token(byte[] contents) {
        if (contents == null) {
            throw new IllegalArgumentException("Token cannot be null");
        }
        if (contents.length != LENGTH) {
            // Logs the rejected bytes as hex before throwing, so a wrong-length input can be
            // traced.
            BackendLogger.INSTANCE.d("Token " + Conversions.toHexString(contents) + " is not of length 16");
            throw new IllegalArgumentException("Token cannot have length " + contents.length);
        }
        this.bytes = contents;
    }

    // Expects 32 hex characters.
    public Token(String contents) {
        // Only the string length is checked here; turning the hex into bytes is left to
        // Conversions.
        if (contents != null && contents.length() == 32) {
            this.bytes = Conversions.toByteArray(contents);
            return;
        }
        throw new IllegalArgumentException("String '" + contents + "' is not a valid token");
    }

    public static Token wrap(byte[] contents) {
        return new Token(contents);
    }

    public byte[] asBytes() {
        return this.bytes;
    }

    public String asString() {
        return Conversions.toHexString(this.bytes);
    }

    @Override
    public boolean equals(Object object) {
        // Compares array contents rather than references, so two tokens made from equal bytes are
        // equal and hash alike.
        if (object instanceof Token && Arrays.equals(this.bytes, ((Token) object).bytes)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.bytes);
    }

    // True if b holds exactly the 16 bytes of this token.
    public boolean hasBytes(byte[] b) {
        ByteBuffer buffer = ByteBuffer.wrap(b);
        // Any length but LENGTH gives false; a null array throws instead.
        if (buffer.remaining() != LENGTH) {
            return false;
        }
        ((Buffer) buffer).mark();
        for (int i = 0; i < LENGTH; i++) {
            if (buffer.get() != this.bytes[i]) {
                return false;
            }
        }
        ((Buffer) buffer).reset();
        return true;
    }

    public String hex() {
        return Conversions.toHexString(this.bytes);
    }

    @Override
    public String toString() {
        return asString();
    }

    /**
     * Orders by hex string, so the ordering matches comparing the hex forms as text.
     */
    public int compareTo(Token token) {
        return toString().compareTo(token.toString());
    }

    @Override
    public int compareTo(Object o) {
        // A non-Token argument fails the cast and throws ClassCastException.
        return compareTo((Token) o);
    }
}
