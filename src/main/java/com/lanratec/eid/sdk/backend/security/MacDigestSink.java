/*
 * Adapts a keyed Mac to the MacSink of AuthenticatedOutputStream: each update goes straight into
 * the Mac, and digest returns the tag over everything written since the previous digest.
 */
package com.lanratec.eid.sdk.backend.security;

import javax.crypto.Mac;

final class MacDigestSink implements AuthenticatedOutputStream.MacSink {
    private Mac mac;
    private AuthenticatedOutputStream stream;

    MacDigestSink(AuthenticatedOutputStream stream, Mac mac) {
        this.stream = stream;
        this.mac = mac;
    }

    @Override
    public final byte[] digest() {
        // doFinal also resets the Mac, so the next update starts a fresh digest with the same key.
        return mac.doFinal();
    }

    @Override
    public final void update(byte[] b) {
        mac.update(b);
    }

    @Override
    public final void update(byte[] b, int off, int len) {
        mac.update(b, off, len);
    }
}
