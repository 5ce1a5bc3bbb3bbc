/*
 * Holds a version-2 channel record, which adds a master key separate from the channel key. write
 * emits the version number 2, then uuid, domain token, channel key, master key, MAC chain hash and
 * registration id. create reads the same fields in that order, starting at the uuid. upgrade
 * carries every field over into a ChannelStateV3.
 */
package com.lanratec.eid.sdk.backend.channels;

import com.lanratec.eid.sdk.backend.security.AuthenticatedInputStream;
import com.lanratec.eid.sdk.backend.security.AuthenticatedOutputStream;
import com.lanratec.eid.sdk.backend.utils.IndexedMap;
import com.lanratec.eid.sdk.backend.utils.Token;

import java.io.IOException;

public class ChannelStateV2 extends ChannelState {

    private int bindCounter = 2;

    // The record's fields, under this version's own names.
    private Token getDataBinder;
    private Domain DataBinderMapperImpl;
    private byte[] convertBrIdToString;
    private byte[] collectDependencies;
    private byte[] UbqsdkDummyBinding;
    private String UbqsdkNumericKeyPadBinding;

    public ChannelStateV2(Token uuid, Domain domain, byte[] channelKey, byte[] masterChannelKey, byte[] macChainHash, String gcmRegistrationId) {
        super(uuid, domain, channelKey, masterChannelKey, macChainHash, gcmRegistrationId);
        getDataBinder = uuid;
        DataBinderMapperImpl = domain;
        convertBrIdToString = channelKey;
        collectDependencies = masterChannelKey;
        UbqsdkDummyBinding = macChainHash;
        UbqsdkNumericKeyPadBinding = gcmRegistrationId;
    }

    /**
     * Starts at the uuid, so the caller must already have consumed the leading version number that
     * write puts first.
     */
    static ChannelState create(AuthenticatedInputStream input, IndexedMap<Token, Domain> domains) throws IOException {
        Token uuid = new Token(input.readBytes());
        Domain domain = domains.get(Token.wrap(input.readBytes()));
        byte[] channelKey = input.readBytes();
        byte[] masterChannelKey = input.readBytes();
        byte[] macChainHash = input.readBytes();
        String gcmRegistrationId = input.readString();
        return new ChannelStateV2(uuid, domain, channelKey, masterChannelKey, macChainHash, gcmRegistrationId);
    }

    @Override
    public void write(AuthenticatedOutputStream output) throws IOException {
        output.write(2);
        output.write(getDataBinder.asBytes());
        output.write(DataBinderMapperImpl.getToken().asBytes());
        // A null channel key or master key stops the write with IllegalStateException.
        if (convertBrIdToString == null) {
            throw new IllegalStateException("No use writing a channel state without valid key");
        }
        output.write(convertBrIdToString);
        if (collectDependencies == null) {
            throw new IllegalStateException("No use writing channel without valid master key");
        }
        output.write(collectDependencies);
        output.write(UbqsdkDummyBinding);
        // A null registration id is written as an empty string, so the stored record always has a
        // value here.
        String domainName = UbqsdkNumericKeyPadBinding != null ? UbqsdkNumericKeyPadBinding : "";
        output.write(domainName);
    }

    @Override
    protected final int bind() {
        // The version number, matching the 2 that write puts first.
        return 2;
    }

    @Override
    public ChannelState upgrade() {
        // Passes null for the extra last argument that ChannelStateV3 takes.
        return new ChannelStateV3(getDataBinder, DataBinderMapperImpl, convertBrIdToString, collectDependencies, UbqsdkDummyBinding, UbqsdkNumericKeyPadBinding, null);
    }
}
