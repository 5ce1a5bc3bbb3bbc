package com.lanratec.eid.sdk.backend.protocols;

import android.content.Context;
import android.os.AsyncTask;

import com.lanratec.eid.sdk.backend.channels.ApplicationMessage;
import com.lanratec.eid.sdk.backend.channels.Channel;
import com.lanratec.eid.sdk.backend.channels.ChannelManager;
import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.backend.utils.Token;
import com.lanratec.eid.sdk.utils.BackendLogger;

/**
 * This class sends the Token to the Backend system as an activate request.
 */
public class ActivateRequestTask extends AsyncTask<Object, Object, AsyncTaskResult<Object>> implements Loggable
{

    // CHECKSTYLE:OFF
    private static final int ACTIVATE_REQUEST = 2624;
    private static final int ACTIVATE_REQUEST_ACK = 2625;
    private static final int ACTIVATE_REQUEST_ERR = 2626;
    // CHECKSTYLE:ON

    private final Channel mChannel;

    private final Token mRequestToken;

    private Context mContext;

    private ChannelManager mChannelManager;

    /**
     * Create an activate request task class.
     *
     * @param channelManager Channel Manager
     * @param context Context
     * @param channel the {@link Channel} to send the message
     * @param protectedToken Token to be sent
     */
    public ActivateRequestTask(final ChannelManager channelManager,
                               final Context context,
                               final Channel channel,
                               final Token protectedToken)
    {
        this.mChannel = channel;
        this.mRequestToken = protectedToken;
        this.mChannelManager = channelManager;
        this.mContext = context;
    }

    @Override
    public String getLogTag()
    {
        return this.getClass().getSimpleName();
    }

    protected AsyncTaskResult<Object> doInBackgroundImpl(final Object... params)
    {
        // Create Application Message
        try
        {
            // Send
            // The token bytes go out on the request port. Only a reply whose command equals the
            // ack port counts as success.
            final ApplicationMessage sendMessage = new ApplicationMessage(ACTIVATE_REQUEST, this.mRequestToken.asBytes());

            // This blocks the background thread until the reply arrives. A null reply throws at
            // getCommand below and is caught as an error result.
            final ApplicationMessage response = this.mChannel.send(mChannelManager, mContext, sendMessage);

            BackendLogger.INSTANCE.d("Sending Token: " + this.mRequestToken);
            BackendLogger.INSTANCE.d("response: " + response.getCommand());
            BackendLogger.INSTANCE.d("response: " + response.getPayloadAsString());

            // Analyze and return
            if (response.getCommand() == ACTIVATE_REQUEST_ACK)
            {
                // Success carries no payload. With T as Object, null binds to the Exception
                // constructor, so result and error are both null.
                return new AsyncTaskResult<Object>(null);
            }
            else
            {
                // Every other command, including the error port value, becomes a failed result
                // rather than a thrown exception.
                return new AsyncTaskResult<Object>(new RuntimeException("Push should have been resent"));
            }

        }
        catch (Exception e)
        {
            // No exception leaves the background thread, so callers must check getError.
            return new AsyncTaskResult<Object>(e);
        }
    }

    @Override
    protected AsyncTaskResult<Object> doInBackground(Object... params) {
        return doInBackgroundImpl(params);
    }
}
