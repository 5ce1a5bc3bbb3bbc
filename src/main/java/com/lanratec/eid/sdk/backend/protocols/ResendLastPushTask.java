/*
 * Runs one background request that asks the backend, over the given Channel, to resend its last
 * push, and returns either the Token or the error inside an AsyncTaskResult. doInBackground only
 * delegates to resendLast. resendLast sends the request through the Channel with the stored
 * ChannelManager and Context, then checks the reply command. No exception leaves the task, because
 * every failure becomes the result's error.
 */
package com.lanratec.eid.sdk.backend.protocols;

import android.content.Context;
import android.os.AsyncTask;

import com.lanratec.eid.sdk.backend.channels.ApplicationMessage;
import com.lanratec.eid.sdk.backend.channels.Channel;
import com.lanratec.eid.sdk.backend.channels.ChannelManager;
import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.backend.utils.Token;

public class ResendLastPushTask extends AsyncTask<Object, Object, AsyncTaskResult<Token>> implements Loggable {

    private final Channel channel;
    private final ChannelManager channelManager;
    private final Context context;

    public ResendLastPushTask(ChannelManager channelManager, Context context, Channel channel) {
        this.channel = channel;
        this.channelManager = channelManager;
        this.context = context;
    }

    private AsyncTaskResult<Token> resendLast() {
        try {
            // Command 2320 asks for the last push again; a 2321 reply carries the token
            ApplicationMessage response = channel.send(channelManager, context, new ApplicationMessage(2320));
            if (response.getCommand() == 2321) {
                return new AsyncTaskResult<Token>(new Token(response.getPayloadAsBytes()));
            }
            // Any reply command other than 2321 counts as a failure rather than an empty token, so
            // a returned Token is always built from a 2321 payload.
            return new AsyncTaskResult<Token>(new RuntimeException("Push should have been resent"));
        } catch (Exception e) {
            return new AsyncTaskResult<Token>(e);
        }
    }

    @Override
    protected AsyncTaskResult<Token> doInBackground(Object... params) {
        return resendLast();
    }

    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }
}
