/*
 * Runs one background request that asks the backend to reset the PIN, and reports success or
 * failure through an AsyncTaskResult that carries no value. The withPin flag given at construction
 * chooses between two request commands. doInBackground passes straight to performReset, which is
 * protected so a subclass can replace it. The reply command is logged, and only RESET_PIN_ACK
 * counts as success; any other reply, or any exception, becomes the result's error.
 */
package com.lanratec.eid.sdk.backend.protocols;

import android.content.Context;
import android.os.AsyncTask;

import com.lanratec.eid.sdk.backend.channels.ApplicationMessage;
import com.lanratec.eid.sdk.backend.channels.Channel;
import com.lanratec.eid.sdk.backend.channels.ChannelManager;
import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.utils.BackendLogger;

public class ResetPINTask extends AsyncTask<Object, Object, AsyncTaskResult<Object>> implements Loggable {

    private static final int RESET_PIN = 1024;
    private static final int RESET_PIN_ACK = 1025;
    private static final int RESET_PUK = 1056;
    private static final int RESET_PIN_FAIL = 1040;

    protected final boolean mWithPin;
    private final Channel mChannel;
    private final ChannelManager mChannelManager;
    private final Context mContext;

    public ResetPINTask(ChannelManager channelManager, Context context, Channel channel, boolean withPin) {
        mChannel = channel;
        mWithPin = withPin;
        mChannelManager = channelManager;
        mContext = context;
    }

    protected AsyncTaskResult<Object> performReset(Object... params) {
        try {
            ApplicationMessage response;
            // A true flag sends RESET_PIN (1024) and a false flag sends RESET_PUK (1056); both
            // branches expect the same acknowledgement reply.
            if (mWithPin) {
                response = mChannel.send(mChannelManager, mContext, new ApplicationMessage(RESET_PIN));
            } else {
                response = mChannel.send(mChannelManager, mContext, new ApplicationMessage(RESET_PUK));
            }
            BackendLogger.INSTANCE.i("response.getCommand: %s", response.getCommand());
            if (response.getCommand() == RESET_PIN_ACK) {
                // This is the success path; the result is built from null because the reset
                // returns no data.
                return new AsyncTaskResult<Object>(null);
            }
            return new AsyncTaskResult<Object>(new RuntimeException("Push should have been sent"));
        } catch (Exception e) {
            return new AsyncTaskResult<Object>(e);
        }
    }

    @Override
    protected AsyncTaskResult<Object> doInBackground(Object... params) {
        return performReset(params);
    }

    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }
}
