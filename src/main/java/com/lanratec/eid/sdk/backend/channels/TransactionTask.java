package com.lanratec.eid.sdk.backend.channels;

import android.content.Context;

import com.lanratec.eid.sdk.backend.assets.AssetRequest;
import com.lanratec.eid.sdk.backend.protocols.DownloadAssetRequestTask;
import com.lanratec.eid.sdk.backend.protocols.ProtocolException;
import com.lanratec.eid.sdk.backend.protocols.StatusCode;
import com.lanratec.eid.sdk.backend.tasks.Task;
import com.lanratec.eid.sdk.backend.utils.Conversions;
import com.lanratec.eid.sdk.backend.utils.Reader;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * Transaction task.
 */
@SuppressWarnings("WeakerAccess")
public final class TransactionTask extends Task {
    /**
     * The channel.
     */
    private final Channel channel;
    /**
     * The channel manager.
     */
    private final ChannelManager channelManager;
    /**
     * The context.
     */
    private final Context context;
    /**
     * The label of the register channel.
     */
    private String label;
    /**
     * The status code if everything is ok.
     */
    public static final StatusCode SC_SUCCESS = StatusCode
            .create(1100, "Registration successful");
    /**
     * The status code if we are already registered.
     */
    public static final StatusCode SC_ALREADY_REGISTERED = StatusCode
            .create(1101, "Already registered");
    /**
     * The status code if the nonce is invalid.
     */
    public static final StatusCode SC_INVALID_NONCE = StatusCode
            .create(1102, "Invalid registration code");
    /**
     * The status code if the transaction id is unknown.
     */
    public static final StatusCode SC_UNKNOWN_NONCE = StatusCode
            .create(1103, "Unknown transaction id");
    /**
     * The status code if a unexpected response arrives.
     */
    public static final StatusCode SC_UNEXPECTED_RESPONSE = StatusCode
            .create(1104, "Unexpected response");
    /**
     * The status code if a communication error occurred.
     */
    public static final StatusCode SC_COMMUNICATION_ERROR = StatusCode
            .create(1105, "Communication error");
    /**
     * The status code for a generic error.
     */
    public static final StatusCode SC_GENERIC_ERROR = StatusCode
            .create(1106, "Generic error");
    /**
     * The status code if the gateway responded with an unexpected message.
     */
    public static final StatusCode SC_GATEWAY_ERROR = StatusCode
            .create(1107,
                    "Gateway responded unexpectedly");
    /**
     * The status code if the puk is invalid.
     */
    public static StatusCode SC_INVALID_PUK = StatusCode
            .create(1108, "Invalid puk");
    /**
     * The length of the nonce.
     */
    public static final int REG_NONCE_LENGTH = 13;
    /**
     * The parser.
     */
    private final Reader<AssetRequest> parser;

    /**
     * Creates a transaction task.
     *
     * @param channelManager the channel manager
     * @param context  the context
     * @param channel  the channel.
     * @param parser   the parser for the asset requests
     */
    public TransactionTask(final ChannelManager channelManager,
                           final Context context,
                           final Channel channel,
                           final Reader<AssetRequest> parser) {
        if (channel == null) {
            throw new IllegalArgumentException(
                    "Channel on which to register cannot be null");
        }
        // Only an already registered channel is accepted. The other arguments are stored without
        // checks.
        if (!channel.isRegistered()) {
            throw new IllegalArgumentException(
                    "Channel is not registered");
        }
        this.channel = channel;
        // The label defaults to the channel's own label and is used only in the progress message.
        // setLabel can override it before execute runs.
        this.label = channel.getLabel();
        this.channelManager = channelManager;
        this.context = context;
        this.parser = parser;
    }

    /**
     * Setter of the label.
     *
     * @param label the channel label
     */
    public final void setLabel(String label) {
        this.label = label;
    }

    /**
     * Requests the asset requests belonging to a transaction.
     *
     * @param transactionId the transaction id.
     */
    public final void execute(final UUID transactionId) {
        BackendLogger.INSTANCE.i("executing with transaction id: %s", transactionId);
        try {
            getPublisher().onNext("Sending transaction request to " + label);

            final ApplicationMessage request = new ApplicationMessage(
                    2368,
                    transactionId.toString().replace("-", ""));
            final ApplicationMessage response = channel.send(channelManager, context,
                    request);
            // A null status means success. Any other status is published as a ProtocolException
            // and parsing is skipped.
            StatusCode status = toStatusCode(response);
            if (status != null) {
                getPublisher().onError(new ProtocolException(status));
                return;
            }
            // The payload string is converted to bytes before parsing. Each parsed request gets
            // the channel's token and no continuation before the list is published.
            List<AssetRequest> requests = parser.read(Conversions.toByteArray(response.getPayloadAsString()));
            for (AssetRequest assetRequest : requests) {
                assetRequest.setAssetToken(channel.getToken());
                assetRequest.setContinuation(false);
            }
            getPublisher().onComplete(new DownloadAssetRequestTask.AssetRequestList(requests));
        } catch (IOException e) {
            // Exceptions are never rethrown. Callers see every failure only through the publisher.
            getPublisher().onError(e);
        } catch (ChannelCompromise e) {
            getPublisher().onError(e);
        } catch (IllegalArgumentException e) {
            getPublisher().onError(e);
        } catch (Exception e) {
            getPublisher().onError(e);
        } finally {
            try {
                // The channel is closed on every path, including the early return on a failure
                // status.
                channel.close();
            } catch (IOException e) {
                // A failure to close is only logged, so it never replaces the result already
                // published.
                BackendLogger.INSTANCE.w("IOException while closing " + getLogTag() + ": " + e);
            }
        }
    }

    @Override
    public final void execute(final Object transactionId) {
        // A non-UUID argument throws ClassCastException here, before the try block. It therefore
        // reaches the caller directly instead of going through the publisher.
        execute((UUID) transactionId);
    }

    /**
     * Parses the response.
     *
     * @param response the response
     * @return the status code if something went wrong before or null if everything is fine
     */
    private static StatusCode toStatusCode(ApplicationMessage response) {
        BackendLogger.INSTANCE.i("Response: %s", response);
        BackendLogger.INSTANCE.i("Response payload: %s",
                response.getPayloadAsString());
        // Only reply command 2369 counts as success. Every other command is mapped to a failure
        // status below.
        if (response.getCommand() == 2369) {
            // ok, no issues, here's the beef
            return null;
        }
        // Commands not listed here are reported as an unexpected response.
        switch (response.getCommand()) {
            case 1:
            case 2:
                return SC_GENERIC_ERROR;
            case 3:
                return SC_COMMUNICATION_ERROR;
            case ApplicationMessage.END_OF_TRANSMISSION:
                return SC_GATEWAY_ERROR;
            case 2369:
                switch (response.getPayloadAsString().length()) {
                    case 160:
                        return SC_GATEWAY_ERROR;
                    default:
                        return SC_GENERIC_ERROR;
                }
            case 2377:
            case 3332:
                return SC_UNKNOWN_NONCE;
            default:
                return SC_UNEXPECTED_RESPONSE;
        }

    }

}
