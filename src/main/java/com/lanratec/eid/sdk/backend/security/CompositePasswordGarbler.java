/*
 * Sums the bytes of several sources position by position and Base64-encodes the result as a
 * password. The constructor records the longest source length up front, and each ungarble call
 * reads every source again into a buffer of that size. Byte addition is commutative, so the order
 * of the sources does not change the result.
 */
package com.lanratec.eid.sdk.backend.security;

import android.util.Base64;

import com.lanratec.eid.sdk.backend.utils.Loggable;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CompositePasswordGarbler implements PasswordGarbler, Loggable {
    public CompositePasswordGarbler(ByteSource... byteSources) {
        Collections.addAll(sources, byteSources);
        // Starting at MIN_VALUE leaves maxLength at MIN_VALUE when no sources are given, and
        // combinedBytes rejects that case before allocating the buffer.
        int maxLength = Integer.MIN_VALUE;
        for (ByteSource byteSource : sources) {
            maxLength = Math.max(maxLength, byteSource.getLength());
        }
        this.maxLength = maxLength;
    }

    @Override
    public int getLength() {
        // This is the byte length of the summed value, not the number of characters ungarble
        // returns.
        return maxLength;
    }

    @Override
    public char[] ungarble() throws IOException, GeneralSecurityException {
        return toChars(combinedBytes());
    }

    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }

    // Sums the bytes of all sources, byte by byte, into a buffer of the longest source's length.
    private byte[] combinedBytes() throws IOException, GeneralSecurityException {
        if (sources.isEmpty()) {
            throw new IllegalStateException(getLogTag() + " needs at least one component");
        }
        byte[] digest = new byte[maxLength];
        for (ByteSource source : sources) {
            combine(source.getBytes(), digest);
        }
        return digest;
    }

    // Adds each byte of the source into the accumulator, in place.
    private static byte[] combine(byte[] sourceBytes, byte[] accumulator) {
        // A shorter source adds to the leading bytes only; extra bytes are ignored.
        for (int i = 0; i < Math.min(sourceBytes.length, accumulator.length); i++) {
            // The cast keeps only the low eight bits, so sums wrap: 0xF0 plus 0x20 gives 0x10.
            accumulator[i] = (byte) (sourceBytes[i] + accumulator[i]);
        }
        return accumulator;
    }

    private static char[] toChars(byte[] bytes) {
        // The DEFAULT flags wrap long output and end it with a newline, and those characters
        // become part of the returned password.
        return Base64.encodeToString(bytes, Base64.DEFAULT).toCharArray();
    }

    private List<ByteSource> sources = new LinkedList<>();

    private final int maxLength;

    public interface ByteSource {
        int getLength();
        byte[] getBytes() throws IOException, GeneralSecurityException;
    }
}
