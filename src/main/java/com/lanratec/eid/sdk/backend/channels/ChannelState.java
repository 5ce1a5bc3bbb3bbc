/*
 * Holds a channel's stored fields and reads any stored layout into the newest one. read picks the
 * layout from the first byte array, that layout's class reads the rest, and upgrade is applied
 * until it returns the same object. DomainSecModImpl sets the key, token and chain hash fields in
 * place, so they are not final.
 */
package com.lanratec.eid.sdk.backend.channels;

import com.lanratec.eid.sdk.backend.security.AuthenticatedInputStream;
import com.lanratec.eid.sdk.backend.security.AuthenticatedOutputStream;
import com.lanratec.eid.sdk.backend.utils.IndexedMap;
import com.lanratec.eid.sdk.backend.utils.Token;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * What a channel keeps between runs: its uuid (the token of its asset), its domain, its channel and
 * MAC keys wrapped under the root store, the hash that chains its messages, and its push ids.
 * ChannelStateV1 to V3 are its stored layouts.
 */
public abstract class ChannelState {

    /** The uuid of a channel that is not yet registered. */
    static final Token emptyToken = new Token(new byte[Token.LENGTH]);

    protected Token token;
    protected Domain domain;
    /**
     * The channel key as DomainSecModImpl wraps it: IV, then AES-CBC ciphertext.
     */
    protected byte[] wrappedChannelKey;
    /**
     * Holds the wrapped MAC key, not a second channel key: DomainSecModImpl keys its HMAC with it.
     */
    protected byte[] masterWrappedChannelKey;
    /**
     * Replaced after every answer that unprotect accepts; protect MACs it into each request.
     */
    protected byte[] chainHash;
    protected String gcmRegistrationId;
    protected String fcmRegistrationId;

    protected ChannelState(Token token, Domain domain, byte[] wrappedChannelKey, byte[] masterWrappedChannelKey,
                           byte[] chainHash, String gcmRegistrationId) {
        // Layouts without an FCM id start with it null.
        this(token, domain, wrappedChannelKey, masterWrappedChannelKey, chainHash, gcmRegistrationId, null);
    }

    protected ChannelState(Token token, Domain domain, byte[] wrappedChannelKey, byte[] masterWrappedChannelKey,
                           byte[] chainHash, String gcmRegistrationId, String fcmRegistrationId) {
        this.token = token;
        this.domain = domain;
        this.wrappedChannelKey = wrappedChannelKey;
        this.masterWrappedChannelKey = masterWrappedChannelKey;
        this.chainHash = chainHash;
        this.gcmRegistrationId = gcmRegistrationId;
        this.fcmRegistrationId = fcmRegistrationId;
    }

    public abstract void write(AuthenticatedOutputStream out) throws IOException;

    /** This state in the next layout; the newest returns itself. */
    public abstract ChannelState upgrade();

    /** The layout's version. */
    protected abstract int bind();

    /**
     * Reads a state in any layout and upgrades it to the newest. Version 1 starts with its 16-byte
     * uuid, later versions with their version number.
     */
    static ChannelState read(AuthenticatedInputStream in, IndexedMap<Token, Domain> domains) throws IOException {
        byte[] first = in.readBytes();
        ChannelState state;
        if (first.length == Token.LENGTH) {
            state = ChannelStateV1.create(in, domains, first);
        } else if (ByteBuffer.wrap(first).getInt() == 2) {
            state = ChannelStateV2.create(in, domains);
        } else {
            state = ChannelStateV3.read(in, domains);
        }
        // Stops when upgrade returns the same object; a version 1 state, for example, becomes
        // version 2, then version 3, whose upgrade returns itself.
        for (ChannelState next = state.upgrade(); next != state; next = state.upgrade()) {
            state = next;
        }
        return state;
    }
}
