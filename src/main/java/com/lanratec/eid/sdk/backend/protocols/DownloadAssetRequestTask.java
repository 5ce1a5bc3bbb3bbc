/*
 * Fetches asset requests from the backend over a registered channel, parses the reply into
 * AssetRequest objects and reports the result through the task's publisher. execute(Filter) sends
 * command 2304, adding the filter's server-side string when there is one, and accepts only a 2305
 * reply, while a 2319 reply becomes an expired-request protocol error. The parsed list is filtered
 * again on the client when a filter is given, and each remaining entry gets the channel's token
 * and the continuation flag. Failures inside execute(Filter) go to onError instead of being
 * thrown.
 */
package com.lanratec.eid.sdk.backend.protocols;

import android.content.Context;

import com.lanratec.eid.sdk.backend.assets.AssetRequest;
import com.lanratec.eid.sdk.backend.assets.ParseError;
import com.lanratec.eid.sdk.backend.channels.ApplicationMessage;
import com.lanratec.eid.sdk.backend.channels.Channel;
import com.lanratec.eid.sdk.backend.channels.ChannelException;
import com.lanratec.eid.sdk.backend.channels.ChannelManager;
import com.lanratec.eid.sdk.backend.filters.Filter;
import com.lanratec.eid.sdk.backend.tasks.Task;
import com.lanratec.eid.sdk.backend.utils.Conversions;
import com.lanratec.eid.sdk.backend.utils.Reader;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.io.IOException;
import java.util.List;

/**
 * Tries to download {@link AssetRequest}s using the provided {@link Channel}
 * and parses them with the provided {@link Reader}
 */
public class DownloadAssetRequestTask extends Task {

    /**
     * Thrown inside a ProtocolException when the server answers with command 2319.
     */
    public static final StatusCode SC_CARD_REQ_EXPIRED = StatusCode.create(801, "Asset Request Expired");

    public static class AssetRequestList {

        public final List<AssetRequest> requests;

        public AssetRequestList(List<AssetRequest> requests) {
            this.requests = requests;
        }

        /**
         * Returns the element at index 0, so an empty list makes get(0) throw
         * IndexOutOfBoundsException.
         */
        public AssetRequest getLatest() {
            return requests.get(0);
        }

    }

    private final Channel channel;
    private final Reader<AssetRequest> requestReader;
    private final ChannelManager channelManager;
    private final Context context;
    private final boolean continuation;

    /**
     * Only the channel (non-null and registered) and the reader are checked; channelManager and
     * context are stored unchecked and handed to every channel.send call.
     */
    public DownloadAssetRequestTask(ChannelManager channelManager, Context context, Channel channel, Reader<AssetRequest> requestReader, boolean continuation) {
        if (channel == null || !channel.isRegistered()) {
            throw new IllegalArgumentException("Invalid DomainChannel for DownloadAssetRequestTask");
        }
        if (requestReader == null) {
            throw new IllegalArgumentException("Invalid AssetRequestReader for DownloadAssetRequestTask");
        }
        this.channel = channel;
        this.requestReader = requestReader;
        this.continuation = continuation;
        this.channelManager = channelManager;
        this.context = context;
    }

    public void execute(Filter<AssetRequest> filter) {
        final byte[] payload;
        try {
            payload = requestPayload(filter);
            // A null payload means channel.send returned no message at all.
            if (payload == null) {
                getPublisher().onError(new NullPointerException("No payload retrieved"));
                return;
            }
            // Without a filter every request is kept.
            List<AssetRequest> list = filter != null ? filter.apply(parseRequests(payload)) : parseRequests(payload);
            // Token and continuation are set after filtering, so only the requests that are kept
            // get them.
            for (AssetRequest assetRequest : list) {
                assetRequest.setAssetToken(channel.getToken());
                assetRequest.setContinuation(continuation);
            }
            getPublisher().onComplete(new AssetRequestList(list));
        } catch (Exception e) {
            getPublisher().onError(e);
        }
    }

    private byte[] requestPayload(Filter<AssetRequest> filter) throws IOException, ChannelException, ProtocolException {
        String queryString = null;
        if (filter != null) {
            queryString = filter.convertToServerSideFilterString();
        }
        ApplicationMessage responseMessage;
        // With no filter, or a filter that has no server-side form, the bare 2304 message is sent
        // and the server returns its full set.
        if (queryString == null) {
            responseMessage = channel.send(channelManager, context, new ApplicationMessage(2304));
        } else {
            BackendLogger.INSTANCE.d("Remote filter {uuid = " + queryString + "}");
            responseMessage = channel.send(channelManager, context, new ApplicationMessage(2304, queryString));
        }
        if (responseMessage == null) {
            return null;
        }
        // Only 2305 carries data; any other command besides 2319 becomes a generic
        // ProtocolException naming the message.
        if (responseMessage.getCommand() == 2319) {
            throw new ProtocolException(SC_CARD_REQ_EXPIRED);
        } else if (responseMessage.getCommand() == 2305) {
            // The payload is read as a string and converted to bytes for the reader.
            return Conversions.toByteArray(responseMessage.getPayloadAsString());
        } else {
            throw new ProtocolException("Received unexpected server command " + responseMessage);
        }
    }

    private List<AssetRequest> parseRequests(byte[] payload) throws ParseError {
        return requestReader.read(payload);
    }

    @Override
    public void execute(Object o) {
        // A null argument passes the cast and means no filtering; a non-Filter argument throws
        // ClassCastException here, before the try in execute(Filter) can report it.
        execute((Filter<AssetRequest>) o);
    }
}
