/*
 * Sends a device public key over a Channel that is already registered and reports the outcome to
 * the task's publisher. execute hex-encodes the key into an ApplicationMessage with command 16640
 * and sends it through the channel along with the ChannelManager and Context. It then passes the
 * reply through dispatch to handleResponse, which maps the reply's command to null for acceptance
 * or to one of the StatusCode constants declared here. A non-null code is published as a
 * ProtocolException, and null is published as completion. On every path out of execute the channel
 * is closed. The static counters guardState and guardStep are shared by all instances and are
 * rewritten modulo 128 in setLabel, execute and handleResponse.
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

/**
 * Takes the raw public key bytes as input; each instance holds one registered Channel, which
 * execute closes when it is done.
 */
public final class AddDeviceKeyTask
    extends Task<byte[], Object, DownloadAssetRequestTask.AssetRequestList>
{
    private final Channel channel;
    /**
     * Starts as the channel's own label and can be replaced by setLabel; it appears only in the
     * progress message sent at the start of execute.
     */
    private String label;
    /**
     * Passed unchanged to Channel.send, together with context.
     */
    private final ChannelManager channelManager;
    private final Context context;

    /** The registration nonce length */
    public static final int REG_NONCE_LENGTH  = 13;

    /**
     * handleResponse returns only codes 1103 through 1107; an accepted key is signalled by null,
     * not by SC_SUCCESS.
     */
    public static final StatusCode SC_SUCCESS = StatusCode.create(1100, "Registration successful");

    public static final StatusCode SC_ALREADY_REGISTERED = StatusCode.create(1101, "Already registered");

    public static final StatusCode SC_INVALID_NONCE =
        StatusCode.create(1102, "Invalid registration code");

    public static final StatusCode SC_UNKNOWN_NONCE = StatusCode.create(1103, "Unknown transaction id");

    public static final StatusCode SC_UNEXPECTED_RESPONSE =
        StatusCode.create(1104, "Unexpected response");

    /**
     * Communication with the channel failed
     */
    public static final StatusCode SC_COMMUNICATION_ERROR =
        StatusCode.create(1105, "Communication error");

    /**
     * Generic error condition
     */
    public static final StatusCode SC_GENERIC_ERROR = StatusCode.create(1106, "Generic error");

    /**
     * Generic error condition returned by the gateway service
     */
    public static final StatusCode SC_GATEWAY_ERROR = StatusCode.create(1107,
        "Gateway responded unexpectedly");

    public static StatusCode SC_INVALID_PUK = StatusCode.create(1108, "Invalid puk");

    // Parity counters that drive the built-in control-flow checks
    private static int guardState = 0;
    /**
     * Both counters are static, so every instance and thread updates the same pair; each update
     * takes a non-negative sum % 128, which keeps them in 0..127.
     */
    private static int guardStep = 1;

    static {
        // Runs once at class load: with guardStep 1 this sets guardState to (1 + 63) % 128 = 64.
        guardState = (guardStep + 63) % 128;
    }

    /**
     * A null or unregistered channel is rejected here, so execute can rely on a registered
     * channel; channelManager and context are not checked.
     */
    public AddDeviceKeyTask(ChannelManager channelManager, Context context, Channel channel) {
        if (channel == null) {
            throw new IllegalArgumentException(
                    "Channel on which to register cannot be null");
        }
        if (!channel.isRegistered()) {
            throw new IllegalArgumentException("Channel is not registered");
        }
        this.channel = channel;
        // The label string is copied now, so a later change to the channel's label is not seen
        // unless setLabel is called.
        this.label = channel.getLabel();
        this.channelManager = channelManager;
        this.context = context;
    }

    public final void setLabel(String label) {
        // Also advances the shared counters; for example, with guardStep 1, guardState becomes 64,
        // step becomes 81 and guardStep becomes 81.
        guardState = (guardStep + 63) % 128;
        this.label = label;
        int step = guardState + 17;
        guardStep = step % 128;
        if (step % 2 == 0) {
            // deliberate fault when the counter has the wrong parity
            int fault = ((Object) null).hashCode();
        }
    }

    @Override
    public final void execute(byte[] publicKey) {
        // The labelled blocks send the three endings to separate close steps: completing normally
        // falls through to the first close after the try blocks, break rejected jumps to the close
        // after the rejected block, and break failed jumps to the close at the end of the method.
        failed: {
            rejected: {
                try {
                    try {
                        // The progress message goes out before any network work, so subscribers
                        // see it even when send fails.
                        this.getPublisher().onNext("Sending transaction request to " + this.label);
                        BackendLogger.INSTANCE.d("Sending transaction");
                        // The key travels as hex text made by StringUtil.asHex, not as raw bytes.
                        ApplicationMessage applicationMessage = new ApplicationMessage(16640, StringUtil.asHex(publicKey));
                        BackendLogger.INSTANCE.d("Built request");
                        // send returns the reply synchronously; any exception it throws lands in
                        // the catch below and is published through onError.
                        ApplicationMessage response = this.channel.send(this.channelManager, this.context, applicationMessage);
                        BackendLogger.INSTANCE.d("Sent request");
                        StatusCode statusCode = (StatusCode) AddDeviceKeyTask.dispatch(new Object[]{response}, 1317132579 * 884469475, -1317132579 * 884469475, (int) System.currentTimeMillis());
                        BackendLogger.INSTANCE.d("Got code: %s", statusCode);
                        // Null means the key was accepted; any status is wrapped in a
                        // ProtocolException and published as the error.
                        if (statusCode != null) {
                            this.getPublisher().onError(new ProtocolException(statusCode));
                            break rejected;
                        }
                        // Completion carries no value.
                        this.getPublisher().onComplete(null);
                    }
                    catch (Exception exception) {
                        this.getPublisher().onError(exception);
                        break failed;
                    }
                }
                catch (Throwable throwable) {
                    try {
                        this.channel.close();
                    }
                    catch (IOException ioException) {
                        BackendLogger.INSTANCE.w("IOException while closing " + this.getLogTag() + ": " + ioException);
                    }
                    throw throwable;
                }
                try {
                    this.channel.close();
                }
                catch (IOException ioException) {
                    BackendLogger.INSTANCE.w("IOException while closing " + this.getLogTag() + ": " + ioException);
                    return;
                }
                guardState = (guardStep + 37) % 128;
                return;
            }
            try {
                this.channel.close();
            }
            catch (IOException ioException) {
                BackendLogger.INSTANCE.w("IOException while closing " + this.getLogTag() + ": " + ioException);
                return;
            }
            int step = guardState + 75;
            guardStep = step % 128;
            if (step % 2 == 0) {
                // deliberate fault when the counter has the wrong parity
                int fault = ((Object[]) null).length;
            }
            return;
        }
        // Reached after an exception was published; as on the other paths, a failed close is only
        // logged.
        try {
            this.channel.close();
        }
        catch (IOException ioException) {
            BackendLogger.INSTANCE.w("IOException while closing " + this.getLogTag() + ": " + ioException);
        }
    }

    /**
     * Wraps the message in the one-element array that handleResponse expects and casts the result
     * back to StatusCode.
     */
    private static StatusCode dispatchStatus(ApplicationMessage applicationMessage) {
        return (StatusCode)AddDeviceKeyTask.dispatch(new Object[]{applicationMessage}, 1317132579 * 884469475, -1317132579 * 884469475, (int)System.currentTimeMillis());
    }

    /**
     * Maps the response to a status code, or null when the key was accepted.
     */
    private static Object handleResponse(Object[] args) {
        boolean disabled;
        // args[0] must be the ApplicationMessage; a longer array is accepted, while an empty one
        // throws.
        ApplicationMessage applicationMessage = (ApplicationMessage)args[0];
        // Which command counts as acceptance depends on the shared counter: an odd guardStep + 119
        // picks 30995 and an even one picks 16641. For example, guardStep 81 gives 200, which is
        // even, so the branch checks for 16641.
        int entry = guardStep + 119;
        guardState = entry % 128;
        if (entry % 2 != 0) {
            BackendLogger logger = BackendLogger.INSTANCE;
            Object[] responseArgs = new Object[0];
            responseArgs[1] = applicationMessage;
            logger.d("Response: %s", responseArgs);
            logger = BackendLogger.INSTANCE;
            Object[] payloadArgs = new Object[0];
            payloadArgs[0] = applicationMessage.getPayloadAsString();
            logger.d("Response payload: %s", payloadArgs);
            disabled = applicationMessage.getCommand() == 30995;
        } else {
            // The whole message and its payload text are logged before the command is examined.
            BackendLogger.INSTANCE.d("Response: %s", applicationMessage);
            BackendLogger.INSTANCE.d("Response payload: %s", applicationMessage.getPayloadAsString());
            disabled = applicationMessage.getCommand() == 16641;
        }
        // Any command other than the acceptance one is a refusal and yields a non-null StatusCode.
        if (!disabled) {
            guardStep = (guardState + 99) % 128;
            // Refusal commands map as END_OF_TRANSMISSION to SC_GATEWAY_ERROR, 3 to SC_COMMUNICATION_ERROR, 2377
            // and 3332 to SC_UNKNOWN_NONCE, and 1 and 2 to SC_GENERIC_ERROR.
            switch (applicationMessage.getCommand()) {
                // Commands not listed in the switch end as SC_UNEXPECTED_RESPONSE.
                default: {
                    StatusCode statusCode = SC_UNEXPECTED_RESPONSE;
                    guardState = (guardStep + 93) % 128;
                    return statusCode;
                }
                case ApplicationMessage.END_OF_TRANSMISSION: {
                    StatusCode statusCode = SC_GATEWAY_ERROR;
                    guardStep = (guardState + 81) % 128;
                    return statusCode;
                }
                case 3: {
                    StatusCode statusCode = SC_COMMUNICATION_ERROR;
                    guardState = (guardStep + 41) % 128;
                    return statusCode;
                }
                case 2377: 
                case 3332: {
                    StatusCode statusCode = SC_UNKNOWN_NONCE;
                    int step = guardStep + 11;
                    guardState = step % 128;
                    if (step % 2 != 0) {
                        // deliberate fault when the counter has the wrong parity
                        int fault = ((Object[]) null).length;
                    }
                    return statusCode;
                }
                case 1: 
                case 2: {
                    StatusCode statusCode = SC_GENERIC_ERROR;
                    guardState = (guardStep + 43) % 128;
                    return statusCode;
                }
                // 16655 has no body and leaves the switch, so it reaches the same
                // SC_UNEXPECTED_RESPONSE result as default by a separate path.
                case 16655: 
            }
            StatusCode statusCode = SC_UNEXPECTED_RESPONSE;
            int step = guardStep + 115;
            guardState = step % 128;
            if (step % 2 != 0) {
                // deliberate fault when the counter has the wrong parity
                int fault = 67 / 0;
            }
            return statusCode;
        }
        // Acceptance path: the counters are updated and null is returned.
        int step = guardState + 105;
        guardStep = step % 128;
        if (step % 2 == 0) {
            // deliberate fault when the counter has the wrong parity
            int fault = ((Object[]) null).length;
        }
        // Null is the acceptance signal that execute tests for.
        return null;
    }

    /**
     * Forwards args to handleResponse and returns its result, either null or a StatusCode.
     */
    public static Object dispatch(Object[] args, int key1, int key2, int seed) {
        return AddDeviceKeyTask.handleResponse(args);
    }
}
