/*
 * Sends one request over the given channel with the nonce string encoded as ASCII bytes, and turns
 * an acknowledgement reply into a Token whose value is decoded from the reply's ASCII-hex payload.
 * Any exception thrown while sending or decoding is returned as an error result. A reply carrying
 * any other command yields a RuntimeException result.
 */
package com.lanratec.eid.sdk.backend.protocols;

import android.content.Context;
import android.os.AsyncTask;

import com.lanratec.eid.sdk.backend.channels.ApplicationMessage;
import com.lanratec.eid.sdk.backend.channels.Channel;
import com.lanratec.eid.sdk.backend.channels.ChannelManager;
import com.lanratec.eid.sdk.backend.utils.Conversions;
import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.backend.utils.Token;

public class IdentifyProviderTask extends AsyncTask<Object, Object, AsyncTaskResult<Token>> implements Loggable {

    private final Channel mChannel;
    private final String mNonce;
    private final Context mContext;
    private final ChannelManager mChannelManager;

    /**
     * Command codes for the request and its acknowledgement; the error code is not checked
     * separately, so an error reply falls through to the generic failure.
     */
    private static final int IDENTIFY_PROVIDER_REQ = 0x13100;

    private static final int IDENTIFY_PROVIDER_ACK = 0x13101;

    private static final int IDENTIFY_PROVIDER_ERR = 0x1310F;

    public IdentifyProviderTask(ChannelManager channelManager, Context context, Channel channel, String nonce) {
        mChannel = channel;
        mNonce = nonce;
        mChannelManager = channelManager;
        mContext = context;
    }

    @Override
    public String getLogTag() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected AsyncTaskResult<Token> doInBackground(Object... params) {
        try {
            ApplicationMessage reply = mChannel.send(mChannelManager, mContext, new ApplicationMessage(
                    IDENTIFY_PROVIDER_REQ,
                    encodeNonce(mNonce)));
            // The payload is decoded before the command is checked, so if decoding throws, the
            // catch reports that exception even for a non-acknowledgement reply.
            String token = Conversions.fromAsciiHexString(reply.getPayloadAsString());
            if (reply.getCommand() == IDENTIFY_PROVIDER_ACK)
                return new AsyncTaskResult<>(new Token(token));
        } catch (Exception e) {
            return new AsyncTaskResult<>(e);
        }
        return new AsyncTaskResult<>(new RuntimeException("Not a identify provider message"));
    }

    private byte[] encodeNonce(String json) {
        return Conversions.toAsciiByteArray(json);
    }
}
