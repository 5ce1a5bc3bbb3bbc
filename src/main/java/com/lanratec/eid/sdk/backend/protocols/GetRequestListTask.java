/*
 * Fetches the list of pending asset requests from the remote peer. execute(Object) casts its
 * argument to Asset and calls execute(Asset), which sends a command-2608 message and, on a reply
 * with command 2609, parses the reply payload as XML with AssetRequestXmlReader and publishes the
 * resulting list through onComplete. Any other reply command produces a RuntimeException through
 * onError. Exceptions are logged together with the raw reply payload when a reply was received,
 * and then published as errors.
 */
package com.lanratec.eid.sdk.backend.protocols;

import android.content.Context;

import com.lanratec.eid.sdk.backend.assets.Asset;
import com.lanratec.eid.sdk.backend.assets.AssetRequestXmlReader;
import com.lanratec.eid.sdk.backend.channels.ApplicationMessage;
import com.lanratec.eid.sdk.backend.channels.Channel;
import com.lanratec.eid.sdk.backend.channels.ChannelManager;
import com.lanratec.eid.sdk.backend.tasks.Task;
import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.util.List;

public class GetRequestListTask extends Task implements Loggable
{
    private final Channel channel;

    private final Context context;

    private final ChannelManager channelManager;
    
    // State counters; the branch taken on their parity deliberately throws.
    private static int stateValue = 0;
    /**
     * These counters are static, so all instances share and change them.
     */
    private static int stateIndex = 1;

    public GetRequestListTask(final ChannelManager channelManager, final Context context, final Channel channel)
    {
        this.channel = channel;
        this.channelManager = channelManager;
        this.context = context;
    }

    /**
     * The Asset argument is not used; the request carries only its command.
     */
    public void execute(Asset asset)
    {
        // Starting at null lets the catch block tell a failed send from a failure after a reply
        // arrived.
        ApplicationMessage applicationMessage = null;
        try {
            applicationMessage = channel.send(channelManager, context,
                    new ApplicationMessage(2608));

            switch (applicationMessage.getCommand() == 2609 ? (char) 1 : (char) 0) {
                case 1:
                    AssetRequestXmlReader xmlReader = new AssetRequestXmlReader();
                    // Parsing errors thrown by the reader are caught below, so a malformed payload
                    // ends in onError rather than onComplete.
                    List requests = xmlReader.read(applicationMessage.getPayloadAsBytes());
                    getPublisher().onComplete(requests);
                    stateValue = (stateIndex + 61) % 128;
                    break;
                default:
                    getPublisher().onError(new RuntimeException("Could not retrieve list of asset requests"));
                    stateValue = (stateIndex + 35) % 128;
                    break;
            }
        } catch (Exception e) {
            BackendLogger.INSTANCE.e(e);
            // Only when a reply exists is its payload logged, which helps to diagnose parse
            // failures.
            if (applicationMessage != null) {
                BackendLogger.INSTANCE.d("Response: %s", applicationMessage.getPayloadAsString());
                stateValue = (stateIndex + 67) % 128;
            }
            getPublisher().onError(e);
            int next = stateIndex + 71;
            stateValue = next % 128;
            if (next % 2 != 0) {
                try {
                    ((Object) null).hashCode();
                } catch (Throwable th) {
                    throw th;
                }
            }
        }
    }

    @Override
    public String getLogTag()
    {
        stateIndex = (stateValue + 47) % 128;
        // getClass gives the runtime class, so a subclass would report its own simple name here.
        String simpleName = getClass().getSimpleName();
        stateValue = (stateIndex + 31) % 128;
        return simpleName;
    }

    @Override
    public void execute(Object param)
    {
        stateValue = (stateIndex + 5) % 128;
        // The argument must be an Asset or null; anything else throws ClassCastException here,
        // outside the try in execute(Asset), so nothing is published.
        execute((Asset)param);
        stateIndex = (stateValue + 117) % 128;
    }
}
