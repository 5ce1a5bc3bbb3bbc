/*
 * Runs as a Task. execute has the processor work on the request, writes that one request as XML,
 * sends it over the channel and reports through the publisher, with every path ending in
 * onComplete or onError.
 */
package com.lanratec.eid.sdk.backend.protocols;

import android.content.Context;

import com.lanratec.eid.sdk.backend.assets.AssetRequest;
import com.lanratec.eid.sdk.backend.assets.AssetRequestXmlWriter;
import com.lanratec.eid.sdk.backend.channels.ApplicationMessage;
import com.lanratec.eid.sdk.backend.channels.Channel;
import com.lanratec.eid.sdk.backend.channels.ChannelManager;
import com.lanratec.eid.sdk.backend.processors.BaseProcessor;
import com.lanratec.eid.sdk.backend.tasks.Task;
import com.lanratec.eid.sdk.backend.utils.Conversions;

import java.util.Collections;

/**
 * Processes one asset request with its processor, then uploads the answer as
 * AssetRequestXmlWriter writes it: 2352 [the document's ASCII] → 2353 [the server's verdict]. The
 * server's reply is attached to the request, which completes the task.
 */
public class ProcessAssetRequestTask extends Task<AssetRequest, Object, AssetRequest> {

    public static final StatusCode SC_SUCCESS = StatusCode.create(1300, "Asset request processed");

    private static final int UPLOAD = 2352;
    private static final int UPLOADED = 2353;

    private final ChannelManager channelManager;
    private final Context context;
    private final Channel channel;
    private final BaseProcessor processor;

    public ProcessAssetRequestTask(ChannelManager channelManager, Context context, Channel channel, BaseProcessor processor) {
        this.channelManager = channelManager;
        this.context = context;
        this.channel = channel;
        this.processor = processor;
    }

    @Override
    public void execute(AssetRequest request) {
        try {
            // The processor runs before the request is written, so the uploaded document holds
            // what it did to the request.
            processor.process(request);
            // The writer takes a list; a one-element list uploads just this request.
            String document = new AssetRequestXmlWriter().write(Collections.singletonList(request));
            ApplicationMessage reply = channel.send(channelManager, context,
                    new ApplicationMessage(UPLOAD, Conversions.toAsciiByteArray(document)));
            if (reply.getCommand() != UPLOADED) {
                // The reply is named in the error, and the return keeps onComplete from running as
                // well.
                getPublisher().onError(new ProtocolException("Received unexpected server command " + reply));
                return;
            }
            // The server's reply is stored on the request so that subscribers get it with
            // onComplete.
            request.setResponseApplicationMessage(reply);
            getPublisher().onComplete(request);
        } catch (Exception e) {
            // Any failure, in processing, writing or sending, goes to onError instead of being
            // thrown.
            getPublisher().onError(e);
        }
    }
}
