/*
 * Declares the steps a channel's security goes through, each changing the given ChannelState in
 * place. createRegistrationRequest stores the new wrapped keys, and acceptRegistrationResponse
 * then sets the uuid and first chain hash. Only after that can protect and unprotect run, each
 * request followed by unprotect of its own answer. A failed check of the server's proof comes back
 * as ChannelCompromise.
 */
package com.lanratec.eid.sdk.backend.channels;

import java.security.GeneralSecurityException;

/**
 * The security of a channel's messages: the keys agreed at registration, and each later message
 * encrypted and MACed in a chain, so that a changed, replayed or reordered message is found.
 */
public interface DomainSecMod {

    /** How grave a fault of a channel is. */
    enum SecurityViolation {
        ERROR
    }

    /**
     * New channel and MAC keys, kept wrapped in the state, and the registration request that sends
     * them with the registration code under the domain's key.
     */
    byte[] createRegistrationRequest(ChannelState state, byte[] code) throws GeneralSecurityException;

    /** Takes the uuid the server gave the channel and starts the chain, once the server's MAC holds. */
    void acceptRegistrationResponse(ChannelState state, byte[] code, byte[] response) throws ChannelCompromise;

    /** IV | AES-CBC of the message | HMAC of the chain hash, IV and ciphertext. */
    byte[] protect(ChannelState state, byte[] message) throws GeneralSecurityException;

    /**
     * The message in the answer to request, whose MAC must cover the request's MAC, IV and
     * ciphertext; the chain then moves on to the hash of both MACs.
     */
    byte[] unprotect(ChannelState state, byte[] request, byte[] answer) throws ChannelCompromise;
}
