/*
 * Runs one background request that asks the backend, over the given Channel, to resend the push
 * identified by a nonce, and returns either the Token or the error inside an AsyncTaskResult. The
 * nonce string travels inside the request message. The reply it counts as success, 2321, is the
 * same one the last-push request accepts. doInBackground only calls sendNonce, which catches every
 * exception so that none reaches the AsyncTask machinery.
 */
package com.lanratec.eid.sdk.backend.protocols;

import android.content.Context;
import android.os.AsyncTask;

import com.lanratec.eid.sdk.backend.channels.ApplicationMessage;
import com.lanratec.eid.sdk.backend.channels.Channel;
import com.lanratec.eid.sdk.backend.channels.ChannelManager;
import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.backend.utils.Token;
import com.lanratec.eid.sdk.utils.BackendLogger;

public class ResendSpecificPushTask extends AsyncTask<Object, Object, AsyncTaskResult<Token>> implements Loggable {

    private final Channel channel;
    private final ChannelManager channelManager;
    private final Context context;
    private final String nonce;

    public ResendSpecificPushTask(ChannelManager channelManager, Context context, Channel channel, String nonce) {
        this.channel = channel;
        this.nonce = nonce;
        this.channelManager = channelManager;
        this.context = context;
    }

    private AsyncTaskResult<Token> sendNonce() {
        try {
            // Command 2341 asks for the push with this nonce; a 2321 reply carries the token
            ApplicationMessage response = channel.send(channelManager, context, new ApplicationMessage(2341, nonce));
            // The nonce is logged only after send has returned, so a send that throws leaves no
            // log line for this nonce.
            BackendLogger.INSTANCE.d("Sending Nonce: " + nonce);
            if (response.getCommand() == 2321) {
                return new AsyncTaskResult<Token>(new Token(response.getPayloadAsBytes()));
            }
            return new AsyncTaskResult<Token>(new RuntimeException("Push should have been resent"));
        } catch (Exception e) {
            return new AsyncTaskResult<Token>(e);
        }
    }

    @Override
    protected AsyncTaskResult<Token> doInBackground(Object... params) {
        return sendNonce();
    }

    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }
}
