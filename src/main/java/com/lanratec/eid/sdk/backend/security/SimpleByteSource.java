package com.lanratec.eid.sdk.backend.security;

/**
 * The Class SimpleByteSource.
 */
public class SimpleByteSource implements CompositePasswordGarbler.ByteSource {
    /** The bytes. */
    private final byte [] bytes;

    /**
     * Instantiates a new simple byte source.
     *
     * @param bytes the bytes
     */
    public SimpleByteSource(byte[] bytes){

        // The array is kept as given, without a copy. A null array is accepted here, but getLength
        // then throws NullPointerException.
        this.bytes = bytes;
    }

    /* (non-Javadoc)
     * @see com.lanratec.eid.sdk.backend.security.CompositePasswordGarbler.ByteSource#getBytes()
     */
    @Override
    public byte[] getBytes() {
        // Returns the held array itself, so callers can change it.
        return bytes;
    }

    /* (non-Javadoc)
     * @see com.lanratec.eid.sdk.backend.security.CompositePasswordGarbler.ByteSource#getLength()
     */
    @Override
    public int getLength() {
        return bytes.length;
    }
}
