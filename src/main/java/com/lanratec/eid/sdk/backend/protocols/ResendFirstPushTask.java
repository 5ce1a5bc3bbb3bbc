/*
 * Runs a single request on a background thread and returns either the resent push token or the
 * failure, wrapped in an AsyncTaskResult. doInBackground delegates to currentResult, which sends
 * command 2336 through the channel with the manager and context given to the constructor.
 */
package com.lanratec.eid.sdk.backend.protocols;

import android.content.Context;
import android.os.AsyncTask;

import com.lanratec.eid.sdk.backend.channels.ApplicationMessage;
import com.lanratec.eid.sdk.backend.channels.Channel;
import com.lanratec.eid.sdk.backend.channels.ChannelManager;
import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.backend.utils.Token;

/**
 * Requests the resend of the first push received
 */
public class ResendFirstPushTask extends AsyncTask<Object, Object, AsyncTaskResult<Token>> implements Loggable {
    public static final StatusCode WAIT_TIMEOUT = StatusCode.create(0x386, "Timeout");
    public static final StatusCode WAIT_NO_ASSET_REQUEST = StatusCode.create(0x387, "No Pending Asset Requests");
    private final Channel channel;
    private ChannelManager channelManager;
    private Context context;

    public ResendFirstPushTask(ChannelManager channelManager, Context context, Channel channel) {
        this.channel = channel;
        this.channelManager = channelManager;
        this.context = context;
    }

    /**
     * Returns the tag to use for logging
     *
     * @return the simple name of the runtime class
     */
    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }

    /**
     * Asks the channel to resend the first push and wraps the returned token
     */
    private AsyncTaskResult<Token> currentResult() {
        try {
            ApplicationMessage response = this.channel.send(this.channelManager, this.context, new ApplicationMessage(2336));
            // Only a reply with command 2321 counts as success, and its payload bytes become the
            // Token.
            if (response.getCommand() == 2321) {
                return new AsyncTaskResult<>(new Token(response.getPayloadAsBytes()));
            }
            // Any other reply command becomes an error result rather than a thrown exception.
            return new AsyncTaskResult<>(new RuntimeException("Could not resend push"));
        } catch (Exception e) {
            return new AsyncTaskResult<>(e);
        }
    }

    @Override
    protected AsyncTaskResult<Token> doInBackground(Object... params) {
        // The params passed to execute are ignored.
        return currentResult();
    }
}
