/*
 * Frames each value as a 4-byte big-endian length plus its bytes on the wrapped stream, feeding
 * prefixes and payloads into a MAC or signature sink. setMac or setSignature must be called before
 * any write, and sign then appends the digest's length and bytes.
 */
package com.lanratec.eid.sdk.backend.security;

import androidx.annotation.NonNull;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.Signature;

import javax.crypto.Mac;

public final class AuthenticatedOutputStream extends FilterOutputStream {

    private MacSink sink;

    public AuthenticatedOutputStream(OutputStream out) {
        super(out);
    }

    public final void setMac(Mac mac) {
        setSink(new MacDigestSink(this, mac));
    }

    public final void setSignature(Signature signature) {
        setSink(new SignatureDigestSink(this, signature));
    }

    public final void sign() throws IOException {
        // The trailer goes straight to out, so neither its prefix nor the digest enters the sink.
        byte[] mac = sink.digest();
        out.write(intToBytes(mac.length));
        out.write(mac);
    }

    public final void write(String string) throws IOException {
        write(string.getBytes());
    }

    @Override
    public final void write(int oneByte) throws IOException {
        // An int such as 7 becomes 00 00 00 04 then 00 00 00 07, eight bytes, since write(byte[])
        // routes through the framed write below.
        write(intToBytes(oneByte));
    }

    public final void write(boolean b) throws IOException {
        write(intToBytes(b ? 1 : 0));
    }

    // Each chunk is written with a 4-byte big-endian length prefix; prefix and data both go to the sink.
    @Override
    public final void write(@NonNull byte[] buffer, int offset, int count) throws IOException {
        byte[] countBytes = intToBytes(count);
        out.write(countBytes);
        sink.update(countBytes);
        out.write(buffer, offset, count);
        sink.update(buffer, offset, count);
    }

    public final void skip(int skip) throws IOException {
        byte[] empty = new byte[0];
        // Each empty chunk is a bare zero prefix, so skip(2) adds eight zero bytes.
        for (int i = 0; i < skip; i++) {
            write(empty);
        }
    }

    private void setSink(MacSink sink) {
        this.sink = sink;
    }

    private static byte[] intToBytes(int value) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(value);
        return buffer.array();
    }

    interface MacSink {

        byte[] digest();

        void update(byte[] b);

        void update(byte[] b, int off, int len);
    }
}
