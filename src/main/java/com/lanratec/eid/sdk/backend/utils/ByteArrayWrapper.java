/*
 * Gives byte arrays value semantics, so they can serve as keys in hash-based collections, by
 * comparing and hashing their contents with Arrays.
 */
package com.lanratec.eid.sdk.backend.utils;

import java.util.Arrays;

/**
 * Wraps a byte array so that it is compared and hashed by content.
 */
public final class ByteArrayWrapper {
    /**
     * Held by reference, so changing the array after wrapping changes equals and hashCode and can
     * strand an entry in a hash map.
     */
    private final byte[] bytes;

    public ByteArrayWrapper(byte[] bytes) {
        if (bytes == null)
            throw new IllegalArgumentException("Cannot wrap a null array");
        this.bytes = bytes;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof ByteArrayWrapper)) {
            return false;
        }
        return Arrays.equals(this.bytes, ((ByteArrayWrapper) other).bytes);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.bytes);
    }
}
