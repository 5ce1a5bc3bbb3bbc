package com.lanratec.eid.sdk.backend.protocols;

import androidx.annotation.NonNull;

import com.lanratec.eid.sdk.backend.channels.ApplicationMessage;
import com.lanratec.eid.sdk.backend.channels.Channel;
import com.lanratec.eid.sdk.backend.channels.ChannelException;
import com.lanratec.eid.sdk.backend.tasks.Task;
import com.lanratec.eid.sdk.backend.utils.Conversions;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.io.IOException;

import org.json.JSONException;

/**
 * Utilidad para enviar mensajes de trazas por un canal
 */
public class RemoteLogger extends Task {
    /**
     * Command id for message
     */
    public static final int LOG = 7;
    /**
     * Null until a channel is passed in or set; execute() then reports an error instead of
     * sending.
     */
    private Channel channel;

    /**
     * Uses the given channel, which may be null until one is set.
     *
     * @param channel configured channel.
     */
    public RemoteLogger(Channel channel) {
        this.channel = channel;
    }

    public RemoteLogger() {
        this(null);
    }

    /**
     * Configured with a channel
     *
     * @return true if ready
     */
    public boolean isInitialized() {
        return this.channel != null;
    }

    /**
     * Sets the channel to be used
     *
     * @param channel configured channel.
     */
    public void setDomainChannel(@NonNull Channel channel) {
        this.channel = channel;
    }

    /**
     * Sends the given {@link LogItem} over the channel.
     *
     * @param data the {@link LogItem} that needs to be sent.
     */
    public void execute(LogItem data) {
        // An unset channel goes to the publisher as IllegalStateException rather than being
        // thrown, and nothing is sent.
        if (!isInitialized()) {
            getPublisher().onError(new IllegalStateException("Logger not initialized"));
            return;
        }
        try {
            // The payload is the item's JSON text, encoded as an ASCII hex string.
            ApplicationMessage apdu = new ApplicationMessage(LOG, encodeItem(data));
            BackendLogger.INSTANCE.d("Sending " + data + " over " + this.channel);
            // Sent with null manager and context, and any reply is ignored.
            this.channel.send(null, null, apdu);
        } catch (JSONException jsonException) {
            // Each checked failure is logged and then forwarded to the publisher, so this method
            // never throws them.
            BackendLogger.INSTANCE.e(jsonException, JSONException.class.getName() + " while serializing " + data.toString() + ": " + jsonException.getMessage());
            getPublisher().onError(jsonException);
        } catch (IOException ioException) {
            BackendLogger.INSTANCE.e(ioException, IOException.class.getName() + " while serializing " + data.toString() + ": " + ioException.getMessage());
            getPublisher().onError(ioException);
        } catch (ChannelException channelException) {
            BackendLogger.INSTANCE.e(channelException, ChannelException.class.getName() + " while sending " + data.toString() + ": " + channelException.getMessage());
            getPublisher().onError(channelException);
        }
    }

    // Serializes the item to JSON and encodes it as an ASCII hex string.
    private static String encodeItem(@NonNull LogItem data) throws JSONException {
        return Conversions.toAsciiHexString(data.json().toString());
    }

    @Override
    public void execute(Object obj) {
        // An argument that is not a LogItem throws ClassCastException here.
        execute((LogItem) obj);
    }
}
