/*
 * Feeds each block read from the stream into a Signature initialized for verifying, and then
 * checks the trailing signature. A SignatureException in update becomes IllegalStateException, but
 * in verify it counts as a failed check, such as for a malformed signature.
 */
package com.lanratec.eid.sdk.backend.security;

import java.security.Signature;
import java.security.SignatureException;

/**
 * Updates a signature as the stream is read and verifies the signature that ends it.
 */
final class SignatureVerifier implements AuthenticatedInputStream.Updater
{
    private AuthenticatedInputStream stream;
    private Signature sig;

	SignatureVerifier (AuthenticatedInputStream stream, Signature sig)
	{
		this.stream = stream;
		this.sig = sig;
	}

	@Override
	public final void update (byte[] b)
	{
		try {
			sig.update (b);
		} catch (SignatureException e) {
			throw new IllegalStateException (e);
		}
	}

	@Override
	public final boolean verify (byte[] b)
	{
		try {
			// verify resets the Signature, so it can check another stream with the same key.
			return sig.verify (b);
		} catch (SignatureException e) {
			return false;
		}
	}
}
