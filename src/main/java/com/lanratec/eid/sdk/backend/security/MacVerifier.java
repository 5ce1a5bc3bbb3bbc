package com.lanratec.eid.sdk.backend.security;

import javax.crypto.Mac;

/**
 * Wraps a MAC and a stream to be read from, provides functionality to update
 * the MAC as the stream is read and verify the final result.
 * 
 */
final class MacVerifier implements AuthenticatedInputStream.Updater
{
    private AuthenticatedInputStream stream;
    private Mac mac;

	MacVerifier (AuthenticatedInputStream stream, Mac mac)
	{
		this.stream = stream;
		this.mac = mac;
	}

	/**
	 * Finishes the MAC calculation and compares it with the given one.
	 * 
	 * @param mac the MAC to verify
	 * @return whether the given MAC matches the computed one
	 */
	@Override
	public final boolean verify (byte[] mac){
		// doFinal resets the MAC, so a second call compares against the MAC of no data; verify
		// once per message.
		return SecUtils.equals (this.mac.doFinal (), mac);
	}

	/**
	 * Updates the MAC calculation with the given stream contents.
	 * 
	 * @param checked the stream's contents to update MAC calculation with
	 */
	@Override
	public final void update (byte[] checked)
	{
		this.mac.update (checked);
	}

	private static Object updateImpl(Object[] args){
        final MacVerifier verifier = (MacVerifier)args[0];
        final byte[] checked = (byte[])args[1];
		verifier.mac.update (checked);
		return null;
	}
	private static Object verifyImpl(Object[] args){
        final MacVerifier verifier = (MacVerifier)args[0];
        final byte[] mac = (byte[])args[1];
		// As in verify, doFinal ends the current calculation and resets the MAC.
		return SecUtils.equals (verifier.mac.doFinal (), mac);
	}

	/**
	 * Routes to the verify or update implementation, depending on the
	 * selector values.
	 */
	public static Object dispatch(Object[] args, int key1, int key2, int seed) {
		// A selector result of 1 verifies; every other result updates.
		switch (-112 * key1 + -112 * key2 + 226 * (key1 | ~(~key2 | ~seed)) + -113 * (~(~key1 | key2) | ~(~key1 | seed) | ~(~key2 | ~seed | key1)) + 113 * ~(~key2 | seed)) {
			case 1:
				return verifyImpl(args);
			default:
				return updateImpl(args);
		}}
}
