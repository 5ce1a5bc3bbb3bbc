/*
 * Polls the backend on an AsyncTask background thread until it stops answering with command 4096.
 * resendPush repeatedly sends a payload-less command 4112 through the Channel and ChannelManager.
 * It wraps the first reply with a different command, or any exception, in an AsyncTaskResult that
 * doInBackground returns.
 */
package com.lanratec.eid.sdk.backend.protocols;

import android.content.Context;
import android.os.AsyncTask;

import com.lanratec.eid.sdk.backend.channels.ApplicationMessage;
import com.lanratec.eid.sdk.backend.channels.Channel;
import com.lanratec.eid.sdk.backend.channels.ChannelManager;
import com.lanratec.eid.sdk.backend.utils.Loggable;

public class AutoKeyUpdateTask extends AsyncTask<Object, Object, AsyncTaskResult<Object>> implements Loggable {
    public static final StatusCode WAIT_TIMEOUT = StatusCode.create(902, "Timeout");
    public static final StatusCode WAIT_NO_ASSET_REQUEST = StatusCode.create(903, "No Pending Asset Requests");

    private final Channel channel;
    private final ChannelManager channelManager;
    private final Context context;

    public AutoKeyUpdateTask(ChannelManager channelManager, Context context, Channel channel) {
        this.channel = channel;
        this.channelManager = channelManager;
        this.context = context;
    }

    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }

    private AsyncTaskResult<Object> resendPush() {
        AsyncTaskResult<Object> ret = null;
        try {
            ApplicationMessage applicationMessage;
            // keep resending as long as the backend answers with 4096
            do {
                // A fresh message is built on each pass, and the loop ends only when a reply
                // carries another command or send throws.
                applicationMessage = channel.send(channelManager, context,
                        new ApplicationMessage(4112));
            } while (applicationMessage.getCommand() == 4096);

            // The first reply other than 4096 is the result.
            ret = new AsyncTaskResult<Object>(applicationMessage);

        } catch (Exception e) {
            // An exception from send ends the loop and is returned as the error result instead of
            // escaping the task.
            ret = new AsyncTaskResult(e);
        }

        return ret;
    }

    @Override
    protected AsyncTaskResult<Object> doInBackground(Object[] objects) {
        return resendPush();
    }
}
