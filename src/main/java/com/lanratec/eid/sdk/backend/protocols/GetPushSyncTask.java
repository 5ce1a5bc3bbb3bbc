/*
 * Requests a push sync token from the remote peer and reports it through the task's publisher.
 * execute sends a command-2342 message and accepts only a reply with command 2343; any other reply
 * is logged with its payload and reported as an error. An accepted reply's payload becomes a Token
 * through onComplete if it is at least Token.LENGTH bytes, and otherwise is reported as "No push
 * was found". Exceptions from sending or from building the Token go to onError, and the static
 * counters are then updated according to the outcome.
 */
package com.lanratec.eid.sdk.backend.protocols;

import android.content.Context;

import com.lanratec.eid.sdk.backend.channels.ApplicationMessage;
import com.lanratec.eid.sdk.backend.channels.Channel;
import com.lanratec.eid.sdk.backend.channels.ChannelManager;
import com.lanratec.eid.sdk.backend.tasks.Task;
import com.lanratec.eid.sdk.backend.utils.Token;
import com.lanratec.eid.sdk.utils.BackendLogger;

/**
 * This protocol is used to get a push sync message token.
 */
public class GetPushSyncTask extends Task<Object, Object, Token>
{
    /**
     * The channel, manager and context are fixed by the constructor and reused for each execute
     * call.
     */
    private final Channel channel;
    private final ChannelManager channelManager;
    private final Context context;

    // State counters; the branches taken on their parity deliberately throw.
    private static int whichState = 0;
    private static int currentState;

    static
    {
        currentState = 1;
        StatusCode.create(801, "Asset Request Expired");
        int next = whichState + 99;
        currentState = next % 128;
    }

    /**
     * Constructor.
     * 
     * @param channelManager The ChannelManager passed to the channel.
     * @param context The Android context.
     * @param channel The Channel used to communicate with the remote peer.
     */
    public GetPushSyncTask(ChannelManager channelManager, Context context, Channel channel)
    {
        this.channel = channel;
        this.channelManager = channelManager;
        this.context = context;
    }

    /**
     * The parameter is not read.
     */
    @Override
    public void execute(Object param)
    {
        ApplicationMessage applicationMessage;
        try {
            applicationMessage = channel.send(channelManager, context,
                    new ApplicationMessage(2342));

            // The expression yields 1 only for command 2343, so every other reply takes case 0 and
            // the default arm lets the accepted reply through.
            switch (applicationMessage.getCommand() == 2343 ? (char) 1 : (char) 0) {
                case 0:
                    // The rejected reply's payload is logged as a string to show the peer's error
                    // text.
                    BackendLogger.INSTANCE.e("Error for push: %s", applicationMessage.getPayloadAsString());

                    getPublisher().onError(new RuntimeException("Error while trying to get push"));
                    int errorNext = whichState + 61;
                    currentState = errorNext % 128;
                    return;
                default:
                    break;
            }
        } catch (Exception e) {
            // Returning here keeps the payload step from running when no usable reply exists.
            getPublisher().onError(e);
            return;
        }
        int next = whichState + 27;
        currentState = next % 128;

        byte[] payload;
        try {
            // Example: a payload one byte shorter than Token.LENGTH is published as an error,
            // while one of exactly Token.LENGTH bytes becomes a Token.
            payload = applicationMessage.getPayloadAsBytes();
            // A payload shorter than a token is reported as no push found and never becomes a
            // Token.
            if (payload.length < Token.LENGTH) {
                getPublisher().onError(new RuntimeException("No push was found"));
            } else {
                Token result = new Token(payload);
                getPublisher().onComplete(result);
            }
        } catch (Exception e) {
            getPublisher().onError(e);
            return;
        }

        // Here payload is non-null, since a failed read or a null payload would have thrown inside
        // the try above and returned; this check only chooses which counter update runs.
        if (payload.length < Token.LENGTH) {
            int missingNext = whichState + 77;
            currentState = missingNext % 128;
            if (missingNext % 2 == 0) {
                try {
                    int trap = 66 / 0;
                } catch (Throwable th) {
                    throw th;
                }
            }
        } else {
            int successNext = whichState + 23;
            currentState = successNext % 128;
            if (successNext % 2 == 0) {
                try {
                    int trap = 37 / 0;
                } catch (Throwable th) {
                    throw th;
                }
            }
        }
    }
}
