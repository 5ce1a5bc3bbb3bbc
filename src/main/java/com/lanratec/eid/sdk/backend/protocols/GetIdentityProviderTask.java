/*
 * Asks the remote peer for the identity provider token and reports the outcome to the task's
 * publisher. execute(Object) casts its argument and hands it to execute(Void), which sends a
 * command-3584 message over the channel and passes the reply to findError; findError goes through
 * dispatch to checkResponse, which maps the reply command to null or an error StatusCode. On null
 * the reply payload becomes a Token sent through onComplete; otherwise a ProtocolException, or any
 * caught send failure, goes to onError. The static counters whichState and currentState are shared
 * by every instance and are updated on each path.
 */
package com.lanratec.eid.sdk.backend.protocols;

import android.content.Context;

import com.lanratec.eid.sdk.backend.channels.ApplicationMessage;
import com.lanratec.eid.sdk.backend.channels.Channel;
import com.lanratec.eid.sdk.backend.channels.ChannelException;
import com.lanratec.eid.sdk.backend.channels.ChannelManager;
import com.lanratec.eid.sdk.backend.tasks.Task;
import com.lanratec.eid.sdk.backend.utils.Token;

import java.io.IOException;

/**
 * This protocol is used to retrieve the identity provider token.
 */
public class GetIdentityProviderTask extends Task
{
    /**
     * Returned by checkResponse when the peer answers with command 3593, and then wrapped in a
     * ProtocolException.
     */
    private static final StatusCode PROVIDER_UNAVAILABLE = StatusCode.create(1601, "Could not obtain provider");

    /**
     * Returned for any reply command other than 3585 or 3593.
     */
    private static final StatusCode UNEXPECTED_RESPONSE = StatusCode.create(1602, "Unexpected response");

    private final Channel channel;

    private Context context;

    private ChannelManager channelManager;

    // State counters; the branches taken on their parity deliberately throw.
    private static int whichState = 0;
    private static int currentState = 1;

    static
    {
        // With currentState starting at 1, next is 100, which is even, so class loading leaves
        // whichState at 100 and skips the throwing branch.
        int next = currentState + 99;
        whichState = next % 128;
        if (next % 2 != 0)
        {
            try
            {
                int trap = 16 / 0;
            }
            catch (Throwable e)
            {
                throw e;
            }
        }
    }

    /**
     * Constructor.
     * 
     * @param channelManager The ChannelManager passed to the channel.
     * @param context The Android context.
     * @param channel The Channel used to communicate with the remote peer.
     */
    public GetIdentityProviderTask(ChannelManager channelManager, Context context, Channel channel)
    {
        this.channel = channel;
        this.channelManager = channelManager;
        this.context = context;

    }

    /**
     * The parameter is not read; a null is enough.
     */
    public void execute(Void param)
    {
        ApplicationMessage applicationMessage = null;

        try
        {
            // The progress message is published before the request goes out.
            getPublisher().onNext("Retrieving identity provider");
            
            // Command 3584 is the request; findError inspects only the command of the reply, not
            // its payload.
            applicationMessage =
                    channel.send(channelManager, context, new ApplicationMessage(3584));

            // Null means the reply carried command 3585.
            StatusCode error = findError(applicationMessage);

            if (error != null)
            {
                // On an error status no Token is built from the payload.
                getPublisher().onError(new ProtocolException(error));
                int next = whichState + 13;
                currentState = next % 128;
                if (next % 2 == 0)
                {
                    try
                    {
                        int trap = 64 / 0;
                    }
                    catch (Throwable e)
                    {
                        throw e;
                    }
                }
            }
            else
            {
                // An IllegalArgumentException raised while building the Token is caught below and
                // published like a send failure.
                Token result = new Token(applicationMessage.getPayloadAsBytes());
                getPublisher().onComplete(result);
                int next = whichState + 73;
                currentState = next % 128;
                if (next % 2 == 0)
                {
                    try
                    {
                        int trap = 62 / 0;
                    }
                    catch (Throwable e)
                    {
                        throw e;
                    }
                }
            }
        }
        catch (IOException e)
        {
            // These three exception types are forwarded to onError; any other exception propagates
            // to the caller of execute.
            getPublisher().onError(e);
        }
        catch (ChannelException e)
        {
            getPublisher().onError(e);
        }
        catch (IllegalArgumentException e)
        {
            getPublisher().onError(e);
        }
    }

    private static StatusCode findError(ApplicationMessage applicationMessage)
    {
        // The two key arguments are the same product with opposite signs, and the seed is the
        // truncated current time.
        return (StatusCode) dispatch(new Object[] { applicationMessage }, -1212005479 * 1223577082,
                1212005479 * 1223577082, (int) System.currentTimeMillis());
    }

    @Override
    public void execute(Object param)
    {
        // The counters are static, so which branch runs here depends on earlier calls from any
        // instance in the process.
        int next = currentState + 107;
        whichState = next % 128;
        if (next % 2 != 0)
        {
            // Because Void cannot be instantiated, the cast succeeds only for null; any other
            // argument throws ClassCastException before anything is sent.
            execute((Void)param);
            try
            {
                ((Object) null).hashCode();
            }
            catch (Throwable th)
            {
                throw th;
            }
            return;
        }
        execute((Void)param);
    }

    /**
     * Returns null for a provider response, otherwise the matching error status code.
     */
    private static Object checkResponse(Object[] args) {
        // args[0] must be an ApplicationMessage, or the cast fails before the command is read.
        ApplicationMessage message = (ApplicationMessage) args[0];
        int next = currentState + 51;
        whichState = next % 128;
        int command = message.getCommand();
        if (next % 2 != 0) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
        // Example: a reply with command 3593 returns PROVIDER_UNAVAILABLE, one with 3600 returns
        // UNEXPECTED_RESPONSE, and only 3585 returns null.
        switch (command) {
            case 3585: {
                int successNext = currentState + 29;
                whichState = successNext % 128;
                if (successNext % 2 != 0) {
                    try {
                        int length = ((Object[]) null).length;
                    } catch (Throwable e) {
                        throw e;
                    }
                }
                return null;
            }
            case 3593: {
                int errorNext = currentState + 113;
                whichState = errorNext % 128;
                return PROVIDER_UNAVAILABLE;
            }
            default: {
                int unexpectedNext = whichState + 59;
                currentState = unexpectedNext % 128;
                if (unexpectedNext % 2 == 0) {
                    try {
                        ((Object) null).hashCode();
                    } catch (Throwable e) {
                        throw e;
                    }
                }
                return UNEXPECTED_RESPONSE;
            }
        }
    }

    /**
     * Returns Object so callers cast the result; findError casts it to StatusCode.
     */
    public static Object dispatch(Object[] args, int key1, int key2, int seed) {
        // The switch has only a default arm, so every combination of key1, key2 and seed reaches
        // checkResponse and the arithmetic never changes the result.
        switch (595 * key1 + -1187 * key2 + -1188 * (~(~key1 | key2) | ~(~seed | key2))
                + 594 * (~(~key1 | key2) | ~(~key2 | seed) | ~(~seed | key1)) + 594 * (~(~key2 | ~seed) | ~(~key2 | key1) | ~(~seed | key1))) {
            default:
                return checkResponse(args);
        }
    }
}
