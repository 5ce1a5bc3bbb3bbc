package com.lanratec.eid.sdk.backend.protocols;

import android.content.Context;

import com.lanratec.eid.sdk.backend.channels.ApplicationMessage;
import com.lanratec.eid.sdk.backend.channels.Channel;
import com.lanratec.eid.sdk.backend.channels.ChannelCompromise;
import com.lanratec.eid.sdk.backend.channels.ChannelException;
import com.lanratec.eid.sdk.backend.channels.ChannelManager;
import com.lanratec.eid.sdk.backend.tasks.Task;
import com.lanratec.eid.sdk.backend.utils.Conversions;
import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.io.IOException;

/**
 * Task that performs a login over a channel using a numeric nonce.
 */
public final class IdentifyTask extends Task
    implements Loggable
{
    private final Channel channel;
    private ChannelManager channelManager;
    private Context context;
    /**
     * Status code: login has succeeded.
     */
    public static final StatusCode SC_SUCCESS = StatusCode.create(1200, "Login successful");

    /**
     * Status code: invalid login code.
     */
    public static final StatusCode SC_INVALID_NONCE = StatusCode.create(1201, "Invalid code");

    /**
     * Status code: channel is not currently registered.
     */
    public static final StatusCode SC_NOT_REGISTERED = StatusCode.create(1202, "Not registered");

    /**
     * Status code: login has expired.
     */
    public static final StatusCode SC_LOGIN_EXPIRED = StatusCode.create(1204, "Login expired");

    /**
     * Status code: nonce not known to the server.
     */
    public static final StatusCode SC_UNKNOWN_NONCE = StatusCode.create(1203, "Nonce not known to server");

    /**
     * Status code: internal communication error.
     */
    public static final StatusCode SC_COMMUNICATION_ERROR
        = StatusCode.create(1205, "Internal communication error");

    /**
     * Status code: unexpected response command.
     */
    public static final StatusCode SC_UNEXPECTED_RESPONSE = StatusCode.create(1206, "Unexpected response");

    /**
     * Status code: invalid response payload.
     */
    public static final StatusCode SC_INVALID_PAYLOAD = StatusCode.create(1207, "Invalid response payload");

    /**
     * Status code: the asset is revoked.
     */
    public static final StatusCode SC_ASSET_REVOKED = StatusCode.create(1208, "Asset Revoked");

    /**
     * Length of well formed login codes.
     */
    public static final int NONCE_LENGTH = 9;

    /**
     * Length of long-lived well formed login codes.
     */
    public static final int NONCE_LENGTH_LONG_LIVED = 11;

    private String label;

    /**
     * @param channel
     *               Connection used for the login; must not be <code>null</code>.
     */
    public IdentifyTask(ChannelManager channelManager, Context context, Channel channel)
    {
        if (channel == null) {
            throw new IllegalArgumentException("Connection for " + getLogTag() + " cannot be null");
        }

        this.channel = channel;
        // The channel's label is the default name; setLabel may replace it afterwards.
        label = channel.getLabel();
        this.channelManager = channelManager;
        this.context = context;
    }

    /**
     * Sets the name shown in the progress messages instead of the channel's label.
     *
     * @param label
     *               Friendly name of this instance.
     */
    public final void setLabel(String label)
    {
        // Takes effect only for messages published after this call.
        this.label = label;
    }

    @Override
    public final String getLogTag()
    {
        return getClass().getSimpleName();
    }

    /**
     * Executes the login.
     *
     * @param nonce
     *               Login code to send.
     */
    public final void execute(String nonce)
    {
        // This progress message goes out before any check, so even a rejected nonce produces it.
        getPublisher().onNext("Initiating login with " + this.label);

        try {
            BackendLogger.INSTANCE.v("Execute started");

            // Check whether the protocol can be executed in the current state.
            checkPreconditions(nonce);
            BackendLogger.INSTANCE.v("Preconditions validated");

            performLogin(nonce);

            BackendLogger.INSTANCE.v("Executed protocol");
            // Reached only if every step completed without throwing; every failure goes to onError
            // instead.
            getPublisher().onComplete(channel);
        }
        catch (ProtocolException e) {
            getPublisher().onError(e);
        }
        catch (IOException e) {
            getPublisher().onError(e);
        }
        catch (ChannelCompromise e) {
            getPublisher().onError(e);
        }
        catch (ChannelException e) {
            getPublisher().onError(e);
        }
        catch (Exception e) {
            getPublisher().onError(e);
        }
    }

    @Override
    public final void execute(Object o)
    {
        // A non-String argument throws ClassCastException here, outside execute's handlers, so it
        // reaches the caller rather than the publisher.
        execute((String) o);
    }

    /**
     * Precondition check step.
     *
     * @param nonce
     *               Login code to validate.
     * @throws ProtocolException
     *                 - channel is not registered: {@link IdentifyTask#SC_NOT_REGISTERED}
     *                 - nonce string is not well formed: {@link IdentifyTask#SC_INVALID_NONCE}
     */
    private void checkPreconditions(final String nonce) throws ProtocolException
    {
        // Registration is checked first, so an unregistered channel reports SC_NOT_REGISTERED even
        // when the nonce is also malformed.
        if (!channel.isRegistered()) {
            throw new ProtocolException(SC_NOT_REGISTERED);
        }

        // A null nonce throws NullPointerException inside the regex check; execute then reports it
        // through its generic Exception handler.
        if (!isValidNonce(nonce)) {
            throw new ProtocolException(SC_INVALID_NONCE);
        }
    }

    /**
     * Returns whether the nonce string consists of exactly {@link #NONCE_LENGTH} or
     * {@link #NONCE_LENGTH_LONG_LIVED} digits.
     *
     * @param nonce
     *                Nonce purported to be well formed.
     * @return <code>true</code> if nonce is well formed, <code>false</code> otherwise.
     */
    private static boolean isValidNonce(final String nonce)
    {
        // String.matches needs the whole string to match, so "123456789" (9 digits) passes and
        // "1234567890" (10 digits) fails. Plain \d accepts only ASCII 0-9, so the ASCII conversion
        // later never meets other characters.
        return nonce.matches("\\d{" + NONCE_LENGTH + "}") || nonce.matches("\\d{" + NONCE_LENGTH_LONG_LIVED + "}");
    }

    /**
     * Protocol execution step.
     *
     * @param nonce
     *                Login code to send.
     * @throws IOException
     *                Some message could not be sent/received.
     * @throws ChannelException
     *                Some channel communication specific exception.
     * @throws ChannelCompromise
     *                The channel was compromised.
     * @throws ProtocolException
     *                The login request or the following status request returned an error status.
     */
    private void performLogin(final String nonce) throws IOException, ChannelException, ChannelCompromise,
            ProtocolException
    {
        sendAndVerify(nonce);

        StatusCode status = fetchStatus();
        // The login reply alone does not decide success; the follow-up status request must also
        // come back with END_OF_TRANSMISSION and an empty payload.
        if (status != null) {
            throw new ProtocolException(status);
        }
    }

    private StatusCode fetchStatus() throws IOException, ChannelException, ChannelCompromise
    {
        ApplicationMessage response = channel.send(channelManager, context, new ApplicationMessage(ApplicationMessage.ACK_ACK));
        // "^$" accepts only an empty payload.
        return checkResponse(response, ApplicationMessage.END_OF_TRANSMISSION, "^$");
    }

    /**
     * Sends the login request with the nonce and analyzes the response.
     *
     * @param nonce
     *                Login code to send.
     * @throws IOException
     *                 Some message could not be sent/received.
     * @throws ChannelException
     *                 Some channel communication specific exception.
     * @throws ChannelCompromise
     *                 The channel was compromised.
     * @throws ProtocolException
     *                 The response carried an error status, an unexpected command or an unexpected payload.
     */
    private void sendAndVerify(final String nonce) throws IOException, ChannelException, ChannelCompromise,
            ProtocolException
    {
        ApplicationMessage request;
        // One byte per digit, so a 9-digit nonce gives a 9-byte payload.
        request = new ApplicationMessage(768, toAsciiBytes(nonce));

        // Performs request and waits response.
        ApplicationMessage response = channel.send(channelManager, context, request);

        // The response is expected to carry no payload.
        StatusCode error = checkResponse(response, 773, "^$");

        if (error != null) {
            // The status is still requested before reporting the error.
            fetchStatus();
            throw new ProtocolException(error);
        }
    }

    /**
     * Maps a response to an error status, or returns <code>null</code> if it has the expected command and a
     * payload matching <code>expectedPayload</code>.
     */
    private static StatusCode checkResponse(final ApplicationMessage msg, final int expectedCommand,
                                            final String expectedPayload)
    {
        StatusCode result = null;

        // The payload is checked only when the command matches; any other command is mapped to a
        // status, and the payload is ignored.
        if (msg.getCommand() != expectedCommand) {
            switch (msg.getCommand()) {
                // Commands 1 and 774 both mean the nonce is unknown.
                case 1:
                case 774:
                    result = SC_UNKNOWN_NONCE;
                    break;

                case 775:
                    result = SC_COMMUNICATION_ERROR;
                    break;

                case 776:
                    result = SC_INVALID_NONCE;
                    break;

                case 777:
                    result = SC_LOGIN_EXPIRED;
                    break;

                case 1879179267:
                    result = SC_ASSET_REVOKED;
                    break;

                // Any command not listed, including a reply to a different request, becomes
                // SC_UNEXPECTED_RESPONSE.
                default:
                    result = SC_UNEXPECTED_RESPONSE;
                    break;
            }
        }
        else if (!msg.getPayloadAsString().matches(expectedPayload)) {
            result = SC_INVALID_PAYLOAD;
        }

        return result;
    }

    /**
     * Turn a nonce string into a byte payload using ASCII-to-byte conversion.
     */
    private static byte[] toAsciiBytes(final String nonce)
    {
        return Conversions.toAsciiByteArray(nonce);
    }
}
