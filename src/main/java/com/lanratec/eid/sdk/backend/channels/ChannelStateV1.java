/*
 * Holds a version-1 channel record: uuid, domain, channel key, MAC chain hash and registration id.
 * create reads these fields and write emits them back in the same order. The channel key doubles
 * as master key in the base class. upgrade turns the record into a ChannelStateV2 with that key in
 * both slots.
 */
package com.lanratec.eid.sdk.backend.channels;

import com.lanratec.eid.sdk.backend.security.AuthenticatedInputStream;
import com.lanratec.eid.sdk.backend.security.AuthenticatedOutputStream;
import com.lanratec.eid.sdk.backend.utils.IndexedMap;
import com.lanratec.eid.sdk.backend.utils.Token;

import java.io.IOException;

public class ChannelStateV1 extends ChannelState {

    // Version 1 has no separate master key; the channel key is used for both.
    // The record's fields, under this version's own names.
    private Token getDataBinder;
    private Domain DataBinderMapperImpl;
    private byte[] convertBrIdToString;
    /**
     * Master key slot; the constructor leaves it null and only upgrade fills it, from the channel
     * key.
     */
    private byte[] collectDependencies;
    private byte[] UbqsdkDummyBinding;
    private String UbqsdkNumericKeyPadBinding;

    public ChannelStateV1(Token uuid, Domain domain, byte[] channelKey, byte[] macChainHash, String gcmRegistrationId) {
        // The channel key is passed twice, so it fills both the channel key and the master key of
        // the base state.
        super(uuid, domain, channelKey, channelKey, macChainHash, gcmRegistrationId);
        getDataBinder = uuid;
        DataBinderMapperImpl = domain;
        convertBrIdToString = channelKey;
        UbqsdkDummyBinding = macChainHash;
        UbqsdkNumericKeyPadBinding = gcmRegistrationId;
    }

    /**
     * Reads the domain token, channel key, MAC chain hash and registration id in the order write
     * emits them after the uuid. The caller supplies the uuid bytes, so it must already have read
     * them.
     */
    static ChannelState create(AuthenticatedInputStream input, IndexedMap<Token, Domain> domains, byte[] uuidBytes) throws IOException {
        Token uuid = new Token(uuidBytes);
        Domain domain = domains.get(Token.wrap(input.readBytes()));
        byte[] channelKey = input.readBytes();
        byte[] macChainHash = input.readBytes();
        String gcmRegistrationId = input.readString();
        return new ChannelStateV1(uuid, domain, channelKey, macChainHash, gcmRegistrationId);
    }

    @Override
    public void write(AuthenticatedOutputStream output) throws IOException {
        output.write(getDataBinder.asBytes());
        output.write(DataBinderMapperImpl.getToken().asBytes());
        if (convertBrIdToString == null) {
            throw new IllegalStateException("No use writing a channel state without valid key");
        }
        output.write(convertBrIdToString);
        output.write(UbqsdkDummyBinding);
        // A null registration id is stored as an empty string.
        String gcmRegistrationId = UbqsdkNumericKeyPadBinding != null ? UbqsdkNumericKeyPadBinding : "";
        output.write(gcmRegistrationId);
    }

    @Override
    protected final int bind() {
        return 1;
    }

    @Override
    public ChannelState upgrade() {
        collectDependencies = convertBrIdToString;
        return new ChannelStateV2(getDataBinder, DataBinderMapperImpl, convertBrIdToString, collectDependencies, UbqsdkDummyBinding, UbqsdkNumericKeyPadBinding);
    }
}
