/*
 * Adapts a Signature to the MacSink of AuthenticatedOutputStream, so the stream's digest is a
 * signature over the bytes written. sign resets the Signature, so the next digest covers only
 * later bytes. SignatureException, thrown when the Signature was not initialized for signing,
 * becomes IllegalStateException because the interface methods declare none.
 */
package com.lanratec.eid.sdk.backend.security;

import java.security.Signature;
import java.security.SignatureException;

final class SignatureDigestSink implements AuthenticatedOutputStream.MacSink {
    private Signature signature;
    private AuthenticatedOutputStream stream;

    SignatureDigestSink(AuthenticatedOutputStream stream, Signature signature) {
        this.stream = stream;
        this.signature = signature;
    }

    @Override
    public final byte[] digest() {
        try {
            return signature.sign();
        } catch (SignatureException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void update(byte[] b) {
        // Delegates to the ranged update, so both forms share one exception path.
        update(b, 0, b.length);
    }

    @Override
    public final void update(byte[] b, int off, int len) {
        try {
            signature.update(b, off, len);
        } catch (SignatureException e) {
            throw new IllegalStateException(e);
        }
    }
}
