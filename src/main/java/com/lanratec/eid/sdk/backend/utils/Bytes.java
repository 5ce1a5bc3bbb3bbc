package com.lanratec.eid.sdk.backend.utils;

import java.nio.ByteBuffer;

public final class Bytes {

    private Bytes() {
    }

    public static void xorBytes(byte[] source, byte[] target, int length) {
        // XORs the first length bytes of source into target, in place
        for (short s = 0; s < length; s++) {
            target[s] ^= source[s];
        }
    }

    public static void xorBytes(byte[] first, byte[] second, ByteBuffer target) {
        // Writes first[i] ^ second[i] for every byte of first into target
        int length = first.length;
        for (int i = 0; i < length; i++) {
            target.put((byte) (first[i] ^ second[i]));
        }
    }

    public static byte[] xorBytes(byte[] bytes1, int start, int end, byte[] bytes2) {
        // XORs bytes1[start..end) with the leading bytes of bytes2; the rest of bytes2 is copied unchanged
        byte[] out = new byte[bytes2.length];
        // count must not exceed bytes2.length, and if end <= start nothing is XORed. With start 2,
        // end 4 and a five-byte bytes2, out[0..1] are XORed and out[2..4] are copied.
        int count = end - start;
        int index = 0;
        while (index < count) {
            out[index] = (byte) (bytes1[start + index] ^ bytes2[index]);
            index++;
        }
        while (index < bytes2.length) {
            out[index] = bytes2[index];
            index++;
        }
        return out;
    }

    public static byte[] concatBytes(byte[] first, byte[] last) {
        byte[] out = new byte[first.length + last.length];
        System.arraycopy(first, 0, out, 0, first.length);
        System.arraycopy(last, 0, out, first.length, last.length);
        return out;
    }
}
