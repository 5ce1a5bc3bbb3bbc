/*
 * Fetches the image attached to the request a channel activated, in two steps. It asks the server
 * over the channel where and how the image is stored, then hands that to
 * GetSecureDataTask.doInBackground to fetch it as a Bitmap.
 */
package com.lanratec.eid.sdk.backend.protocols;

import android.content.Context;
import android.graphics.Bitmap;

import com.lanratec.eid.sdk.backend.channels.ApplicationMessage;
import com.lanratec.eid.sdk.backend.channels.Channel;
import com.lanratec.eid.sdk.backend.channels.ChannelManager;
import com.lanratec.eid.sdk.backend.utils.Conversions;

import org.json.JSONObject;

import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Gets the image of the request the channel activated: 2880 → 2881 [ASCII JSON {"url", "key",
 * "hash"}, key and hash in hex], then the secure data at the URL, as GetSecureDataTask does. A
 * request without an image answers with an empty payload.
 */
public class GetImageTask extends GetSecureDataTask {

    private static final int GET_IMAGE = 2880;
    private static final int IMAGE = 2881;

    private final ChannelManager channelManager;
    private final Context context;
    private final Channel channel;

    public GetImageTask(ChannelManager channelManager, Context context, Channel channel) {
        this.channelManager = channelManager;
        this.context = context;
        this.channel = channel;
    }

    @Override
    protected AsyncTaskResult<Bitmap> doInBackground(SecureDataSpec... specs) {
        try {
            ApplicationMessage reply = channel.send(channelManager, context, new ApplicationMessage(GET_IMAGE));
            byte[] payload = reply.getPayloadAsBytes();
            // A wrong command and an empty payload are both treated as no image, so the caller
            // sees one ProtocolException for either.
            if (reply.getCommand() != IMAGE || payload.length == 0) {
                return new AsyncTaskResult<>(new ProtocolException("The request has no image"));
            }
            JSONObject spec = new JSONObject(new String(payload, StandardCharsets.US_ASCII));
            // key and hash become bytes through Conversions.toByteArray, and url must parse as a
            // URL, else MalformedURLException.
            return super.doInBackground(new SecureDataSpec(Conversions.toByteArray(spec.getString("key")),
                    Conversions.toByteArray(spec.getString("hash")), new URL(spec.getString("url"))));
        } catch (Exception e) {
            // Every failure, network, JSON or URL, is returned in the result rather than thrown,
            // since doInBackground declares no checked exceptions.
            return new AsyncTaskResult<>(e);
        }
    }
}
