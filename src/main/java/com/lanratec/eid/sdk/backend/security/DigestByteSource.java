/*
 * Hashes a packaged Android asset with a named MessageDigest algorithm and supplies the hash as
 * one CompositePasswordGarbler component. getLength reports the digest size, so the garbler can
 * size its buffer before any asset is read.
 */
package com.lanratec.eid.sdk.backend.security;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestByteSource implements CompositePasswordGarbler.ByteSource {

    public DigestByteSource(Context context, String assetName, String algorithm) throws NoSuchAlgorithmException {
        this.context = context;
        // An unknown algorithm name fails here, in the constructor, rather than on the first read.
        this.digest = MessageDigest.getInstance(algorithm);
        this.assetName = assetName;
    }

    @Override
    public int getLength() {
        return digest.getDigestLength();
    }

    @Override
    public byte[] getBytes() throws IOException, NoSuchAlgorithmException {
        return computeDigest();
    }

    private byte[] computeDigest() throws IOException, NoSuchAlgorithmException {
        try (InputStream is = context.getAssets().open(assetName)) {
            byte[] buf = new byte[1024];
            int n;
            while ((n = is.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
        }
        // digest() also resets the MessageDigest, so each call hashes the asset again from
        // scratch.
        return digest.digest();
    }

    private final Context context;

    private final MessageDigest digest;

    private final String assetName;

}
