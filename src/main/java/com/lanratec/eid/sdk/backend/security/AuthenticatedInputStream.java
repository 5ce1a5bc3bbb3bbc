package com.lanratec.eid.sdk.backend.security;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.Signature;

import javax.crypto.Mac;

/**
 * An input stream wrapper which supports reading integers, booleans, strings
 * and raw bytes. It also automatically updates the given signature or MAC
 * object in parallel with reading. The latter is then used to verify the
 * signature/MAC contained in the e-ID.
 * 
 */
public final class AuthenticatedInputStream extends FilterInputStream
{
    private Updater updater;

	/**
	 * @param in the wrapped input stream instance
	 */
	public AuthenticatedInputStream (InputStream in)
	{
		super (in);
	}

	/**
	 * Sets the MAC object to be updated.
	 * @param mac the MAC object
	 */
	public final void setMac (Mac mac)
	{

		updater = new MacVerifier (this, mac);
	}

	/**
	 * Sets the signature object to be updated.
	 * @param sig the signature object
	 */
	public final void setSignature (Signature sig)
	{
		updater = new SignatureVerifier (this, sig);
	}

	/**
	 * Finishes updating the signature/MAC and verifies it against the embedded
	 * one.
	 * @return true if the signature/MAC is valid
	 * @throws IOException
	 *             for any I/O error, such as buffer underflow, or the
	 *             stream is shorter than the contained signature
	 */
	public final boolean verify () throws IOException
	{
		// The trailing value is read with updating off, because the embedded signature or MAC is
		// not part of the data it covers. Call setMac or setSignature first, or updater is still
		// null here.
		return updater.verify (readBytes (false));
	}

	/**
	 * Reads a string from the stream.
	 * @return the read string
	 * @throws IOException
	 *             for any I/O error, such as buffer underflow
	 */
	public final String readString () throws IOException
	{
		// Decodes with the platform default charset.
		return new String (readBytes());
	}

	/**
	 * Reads an integer from the stream.
	 * @return the read integer value
	 * @throws IOException
	 *             for any I/O error, such as buffer underflow
	 */
	public final int readInteger () throws IOException
	{
		return readInteger (true);
	}

	/**
	 * Reads an integer from the stream.
	 * 
	 * @param mac the boolean indicating whether the MAC/signature should be updated
	 * @return the read integer value
	 * @throws IOException
	 *             for any I/O error, such as buffer underflow
	 */
	public final int readInteger (boolean mac) throws IOException
	{
		byte[] b = readBytes(mac);
		// An integer is itself length-prefixed: 00 00 00 04 followed by 00 00 01 00 reads as 256.
		if (b.length != 4)
			throw new IOException (
				"Length of next value does not match that of an integer"
				);
		return ByteBuffer.wrap (b).getInt ();
	}

	/**
	 * Reads a boolean from the stream; it is stored as an integer, 1 meaning true.
	 * @return the read boolean
	 * @throws IOException
	 *             for any I/O error, such as buffer underflow
	 */
	public final boolean readBoolean () throws IOException
	{
		// Any stored value other than 1, such as 2 or -1, reads as false.
		if (readInteger () == 1)
			return true;
		return false;
	}

	/**
	 * Reads an array of bytes from the stream.
	 * @return the read bytes
	 * @throws IOException
	 *             for any I/O error, such as buffer underflow
	 */
	public final byte[] readBytes () throws IOException
	{
		return readBytes (true);
	}

	/**
	 * Reads a single byte from the stream.
	 * @return the read byte
	 * @throws IOException
	 *             for any I/O error, such as buffer underflow
	 */
	public final byte readByte () throws IOException
	{
		byte[] b = readBytes();
		if (b.length != 1)
			throw new IOException (
				"Length of next value does not match that of byte"
				);
		return b[0];
	}

	/**
	 * Reads an array of bytes from the stream. Each value is preceded by its
	 * length as a 4-byte big-endian integer.
	 * @param mac the boolean indicating whether the MAC/signature should be updated
	 * @return the read bytes
	 * @throws IOException
	 *             for any I/O error, such as buffer underflow
	 */
	public final byte[] readBytes (boolean mac) throws IOException
	{
		int length = readLength (mac);
		if (length < 0)
			throw new IOException (
				"Negative length of next value in input stream"
				);
		byte[] b = readValue (length);
		// The updater sees a value only once it has been read in full; a short value is rejected
		// before it reaches the MAC or signature.
		if (b != null) {
			if (mac)
				updater.update (b);
			return b;
		}
		throw new IOException (
			"Buffer underflow while attempting to read next value from input stream"
			);
	}

	private byte[] readValue (int length) throws IOException
	{
		// The buffer is capped at 8192 bytes so a large declared length is not allocated up front;
		// memory grows only with bytes actually received. A length of 0 skips the loop and yields
		// an empty array.
		byte[] chunk = new byte[Math.min (length, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream (chunk.length);
		int remaining = length;
		while (remaining > 0) {
			int n = in.read (chunk, 0, Math.min (remaining, chunk.length));
			if (n <= 0)
				return null;
			out.write (chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray ();
	}

	private int readLength (boolean mac) throws IOException
	{
		// The prefix may come in several reads, as a value may.
		byte[] b = readValue (4);
		if (b == null)
			throw new IOException (
				"Buffer underflow while reading length from input stream"
				);

		// The 4-byte length prefix is fed to the updater too, so the checked data is each prefix
		// followed by its value, in stream order.
		if (mac)
			updater.update (b);

		return ByteBuffer.wrap (b).getInt ();
	}

	private void setUpdater (final Updater updater)
	{
		this.updater = updater;
	}

	interface Updater
	{
		void update (byte[] b);

		boolean verify (byte[] b);
	}

	/**
	 * Routes to the length reader or the updater setter, depending on the
	 * selector values.
	 */
	public static Object dispatch(Object[] args, int key1, int key2, int seed) {
		// A selector result of 1 reads a length; every other result sets the updater.
		switch (-519 * key1 + 521 * key2 + 520 * (~(~key1 | ~key2 | ~seed) | ~(key2 | seed)) + -1040 * (~(~key2 | ~seed) | ~(key1 | seed)) + 520 * (~(~key1 | ~seed) | ~(~key2 | key1) | ~(key1 | seed))) {
			case 1:
				return readLengthImpl(args);
			default:
				return setUpdaterImpl(args);
		}}

	private static Object setUpdaterImpl(Object[] args){
        final AuthenticatedInputStream stream = (AuthenticatedInputStream)args[0];
        final AuthenticatedInputStream.Updater updater = (AuthenticatedInputStream.Updater)args[1];
		 stream.updater = updater;
		return null;
	}
	private static Object readLengthImpl(Object[] args){
        final AuthenticatedInputStream stream = (AuthenticatedInputStream)args[0];
        final boolean mac = (boolean)args[1];
		try {
			return stream.readLength (mac);
		} catch (IOException e) {
			// The IOException passes through unchanged even though dispatch declares no checked
			// exceptions.
			throw rethrow (e);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings ("unchecked")
	private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
