/*
 * Sends a byte body over an already registered Channel and turns the reply into a StatusCode that
 * it reports through the task's publisher. The constructor rejects a null or unregistered channel.
 * execute wraps the body in an ApplicationMessage with command 0x4000 and sends it. The reply then
 * goes through dispatchStatus, dispatch and interpretResponse. A null status means success and
 * ends in onComplete(null); anything else becomes a ProtocolException passed to onError. The
 * channel is closed after every execute.
 */
package com.lanratec.eid.sdk.backend.channels;

import android.content.Context;

import com.lanratec.eid.sdk.backend.protocols.DownloadAssetRequestTask;
import com.lanratec.eid.sdk.backend.protocols.ProtocolException;
import com.lanratec.eid.sdk.backend.protocols.StatusCode;
import com.lanratec.eid.sdk.backend.tasks.Task;
import com.lanratec.eid.sdk.utils.BackendLogger;
import com.lanratec.eid.sdk.utils.StringUtil;

import java.io.IOException;

public final class BiometricsTask extends Task<byte[], Object, DownloadAssetRequestTask.AssetRequestList> {
    private final Channel channel;

    private final ChannelManager channelManager;

    private final Context context;

    /**
     * Result codes 1100 to 1108 this task can report; interpretResponse returns only some of them.
     */
    public static final StatusCode SC_SUCCESS = StatusCode.create(1100, "Registration successful");

    public static final StatusCode SC_ALREADY_REGISTERED =
            StatusCode.create(1101, "Already registered");

    public static final StatusCode SC_INVALID_NONCE =
            StatusCode.create(1102, "Invalid registration code");

    public static final StatusCode SC_UNKNOWN_NONCE =
            StatusCode.create(1103, "Unknown transaction id");

    public static final StatusCode SC_UNEXPECTED_RESPONSE =
            StatusCode.create(1104, "Unexpected response");

    public static final StatusCode SC_COMMUNICATION_ERROR =
            StatusCode.create(1105, "Communication error");

    public static final StatusCode SC_GENERIC_ERROR =
            StatusCode.create(1106, "Generic error");

    public static final StatusCode SC_GATEWAY_ERROR =
            StatusCode.create(1107, "Gateway responded unexpectedly");

    public static StatusCode SC_INVALID_PUK = StatusCode.create(1108, "Invalid puk");

    public static final int REG_NONCE_LENGTH = 13;

    /**
     * Used only in the progress text that execute publishes; it starts as the channel's label and
     * can be replaced with setLabel.
     */
    private String label;

    public BiometricsTask(
            ChannelManager channelManager,
            Context context,
            Channel channel
    ) {

        // Preconditions: a null channel or one whose isRegistered() is false fails here, before
        // any field is set.
        if (channel == null) {
            throw new IllegalArgumentException("Channel on which to register cannot be null");
        }
        if (!channel.isRegistered()) {
            throw new IllegalArgumentException("Channel is not registered");
        }
        this.channel = channel;
        this.label = channel.getLabel();
        this.channelManager = channelManager;
        this.context = context;
    }

    /**
     * Affects only the progress message, so it must be called before execute to show up.
     */
    public final void setLabel(String label) {
        this.label = label;
    }

    /**
     * Expects args[0] to be an ApplicationMessage; any other type throws ClassCastException from
     * the cast.
     */
    private static Object interpretResponse(Object[] args) {
        ApplicationMessage applicationMessage = (ApplicationMessage) args[0];
        BackendLogger.INSTANCE.d("Response: %s", applicationMessage);
        BackendLogger.INSTANCE.d("Response payload: %s", applicationMessage.getPayloadAsString());

        // Maps the reply command to a status. For example, 0x0D04 gives SC_UNKNOWN_NONCE and
        // 0x4001 gives null, which execute treats as success; any command not listed falls to
        // SC_UNEXPECTED_RESPONSE.
        switch (applicationMessage.getCommand()) {
            case 0x4001:
                return null;  // accepted, no error status

            case 0x001:
            case 0x002:
                return SC_GENERIC_ERROR;

            case 0x003:
                return SC_COMMUNICATION_ERROR;

            case ApplicationMessage.END_OF_TRANSMISSION:
                return SC_GATEWAY_ERROR;

            case 0x0949:
            case 0x0D04:
                return SC_UNKNOWN_NONCE;

            case 0x400F:
                return SC_UNEXPECTED_RESPONSE;
            default:
                return SC_UNEXPECTED_RESPONSE;
        }
    }

    @Override
    public final void execute(byte[] body) {
        try {
            getPublisher().onNext("Sending transaction request to " + label);
            BackendLogger.INSTANCE.d("Sending transaction");
            // The body is sent hex-encoded via StringUtil.asHex under command 0x4000; the matching
            // success reply is 0x4001.
            ApplicationMessage request = new ApplicationMessage(0x4000, StringUtil.asHex(body));

            BackendLogger.INSTANCE.d("Built request");
            ApplicationMessage response = channel.send(channelManager, context, request);
            BackendLogger.INSTANCE.d("Sent request");
            StatusCode statusCode = dispatchStatus(response);
            BackendLogger.INSTANCE.d("Got code: %s", statusCode);

            // A non-null status is a protocol-level refusal and is wrapped so that subscribers get
            // a ProtocolException that carries the code.
            if (statusCode != null) {
                getPublisher().onError(new ProtocolException(statusCode));
            } else {
                getPublisher().onComplete(null);
            }
        } catch (IOException e) {
            getPublisher().onError(e);
        } catch (ChannelCompromise e) {
            getPublisher().onError(e);
        } catch (IllegalArgumentException e) {
            getPublisher().onError(e);
        } catch (Exception e) {
            getPublisher().onError(e);
        } finally {
            try {
                // Runs on both success and failure; a failed close is only logged, so it never
                // replaces the result already published.
                channel.close();
            } catch (IOException ex) {
                BackendLogger.INSTANCE.w("IOException while closing " + getLogTag() + ": " + ex);
            }
        }

    }

    private static StatusCode dispatchStatus(ApplicationMessage message) {
        // Wraps the message as the one element of the args array and casts the result, letting a
        // null success status pass through.
        return (StatusCode) dispatch(new Object[]{message}, 803587395 * -1664343837, -803587395 * -1664343837,
                (int) System.currentTimeMillis());
    }

    public static Object dispatch(Object[] args, int key1, int key2, int seed) {
        // The switch has only a default branch, so the arithmetic never changes the result: every
        // call ends in interpretResponse(args), whatever key1, key2 and seed
        // hold.
        switch (221 * key1 + -219 * key2
                + 220 * (~(~key1 | ~key2) | ~(~seed | key1 | key2))
                + -440 * (key1 | ~(~seed | key2)) + 220 * (key1 | key2 | seed)) {
            default:
                return interpretResponse(args);
        }
    }
}
