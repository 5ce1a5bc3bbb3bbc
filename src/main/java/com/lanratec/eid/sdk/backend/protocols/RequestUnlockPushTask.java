package com.lanratec.eid.sdk.backend.protocols;

import android.content.Context;

import com.lanratec.eid.sdk.backend.channels.ApplicationMessage;
import com.lanratec.eid.sdk.backend.channels.Channel;
import com.lanratec.eid.sdk.backend.channels.ChannelException;
import com.lanratec.eid.sdk.backend.channels.ChannelManager;
import com.lanratec.eid.sdk.backend.tasks.Task;

import java.io.IOException;

/**
 * Requests an unlock push over a channel. The task completes if the response command is 1025.
 */
public class RequestUnlockPushTask extends Task {
    private static final StatusCode UNLOCK_ERROR = StatusCode.create(0x402, "Error while requesting unlock");
    private static final StatusCode UNEXPECTED_RESPONSE = StatusCode.create(0x403, "Unexpected response");
    private Channel channel;
    private Context context;
    private ChannelManager channelManager;

    /**
     * Sets the state for execution.
     *
     * @param channelManager manager to use for channel creation if needed,
     * @param context        application context to use,
     * @param channel        going to use. Must be non-null and registered.
     */
    public RequestUnlockPushTask(ChannelManager channelManager, Context context, Channel channel) {
        // The check runs before any field is assigned.
        if (channel != null && channel.isRegistered()) {
            this.channel = channel;
            this.context = context;
            this.channelManager = channelManager;
            return;
        }
        throw new IllegalArgumentException(getLogTag() + " required valid channel");
    }

    /**
     * Executes the task
     *
     * @param data is not used.
     */
    public void execute(Void data) {
        // Command 1024 carries no payload. Only the reply's command is examined, through
        // statusOf().
        ApplicationMessage currentMessage = new ApplicationMessage(1024);
        try {
            StatusCode status = statusOf(this.channel.send(this.channelManager, this.context, currentMessage));
            // A non-null status means the server answered but refused or answered oddly. It is
            // reported as a ProtocolException.
            if (status != null) {
                getPublisher().onError(new ProtocolException(status));
                return;
            }
            // Success carries no result value.
            getPublisher().onComplete(null);
        } catch (IOException ioException) {
            getPublisher().onError(ioException);
        } catch (ChannelException channelException) {
            getPublisher().onError(channelException);
        }
    }

    // Maps the response command to an error status, or null on success.
    private static StatusCode statusOf(ApplicationMessage response) {
        StatusCode statusCode;
        // 1025 is success. 1026 maps to 0x402 "Error while requesting unlock". Any other command
        // maps to 0x403 "Unexpected response".
        switch (response.getCommand()) {
            case 1025:
                statusCode = null;
                break;
            case 1026:
                statusCode = UNLOCK_ERROR;
                break;
            default:
                statusCode = UNEXPECTED_RESPONSE;
                break;
        }
        return statusCode;
    }

    @Override
    public void execute(Object obj) {
        // The argument is only cast, never used. A non-null object that is not a Void throws
        // ClassCastException.
        execute((Void) obj);
    }
}
