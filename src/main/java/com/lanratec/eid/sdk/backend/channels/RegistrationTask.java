package com.lanratec.eid.sdk.backend.channels;

import android.content.Context;

import com.lanratec.eid.sdk.backend.protocols.ProtocolException;
import com.lanratec.eid.sdk.backend.protocols.StatusCode;
import com.lanratec.eid.sdk.backend.tasks.Task;
import com.lanratec.eid.sdk.backend.utils.Conversions;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.io.IOException;

/**
 * This task performs the registration of a {@link Channel} on the device.
 */
public final class RegistrationTask extends Task
{
  public static final StatusCode SC_SUCCESS = StatusCode.create(1100, "Registration successful");
  public static final StatusCode SC_ALREADY_REGISTERED = StatusCode.create(1101, "Already registered");
  public static final StatusCode SC_INVALID_NONCE = StatusCode.create(1102, "Invalid registration code");
  public static final StatusCode SC_UNKNOWN_NONCE = StatusCode.create(1103, "Unknown registration code");
  public static final StatusCode SC_UNEXPECTED_RESPONSE = StatusCode.create(1104, "Unexpected response");
  public static final StatusCode SC_COMMUNICATION_ERROR = StatusCode.create(1105, "Communication error");
  public static final StatusCode SC_GENERIC_ERROR = StatusCode.create(1106, "Generic error");
  public static final StatusCode SC_GATEWAY_ERROR = StatusCode.create(1107, "Gateway responded unexpectedly");
  public static StatusCode SC_INVALID_PUK = StatusCode.create(1108, "Invalid puk");

  public static final int REG_NONCE_LENGTH = 13;

  /**
   * The context.
   */
  private final Context context;

  /**
   * The {@link Channel} on which to register.
   */
  private final Channel channel;

  /**
   * A label with which to present the channel to the user.
   */
  private String label;
  private final ChannelManager channelManager;

  /**
   * Constructs a registration task with its implicit parameters.
   *
   * @param channelManager the channel manager
   * @param context        the context
   * @param channel        the channel on which to register
   */
  public RegistrationTask(final ChannelManager channelManager, Context context, final Channel channel)
  {
    if (channel == null)
      throw new IllegalArgumentException("Channel on which to register cannot be null");
    // Only unregistered channels are accepted; channelManager and context are not checked.
    if (channel.isRegistered())
      throw new IllegalArgumentException("Channel is already registered");

    this.channel = channel;
    // The channel's own label is the default, and setLabel overrides it before execute.
    this.label = channel.getLabel();
    this.channelManager = channelManager;
    this.context = context;
  }

  /**
   * Sets the label for the {@link Channel} that is being registered.
   *
   * @param label a label with which to present the channel to the user
   */
  public final void setLabel(final String label)
  {
    // The label is used only in the progress message, and null is accepted.
    this.label = label;
  }

  /**
   * Performs the registration procedure: a remote node must provide a registration code (or nonce) to associate
   * with this channel.
   *
   * @param nonce a nonce sent by a remote node representing the user's identity
   */
  public final void execute(String nonce)
  {
    // The format check runs before the try block, so on an invalid nonce the channel is not closed
    // here, and a null nonce throws straight to the caller instead of reaching the publisher.
    if (isInvalidNonce(nonce))
    {
      // The nonce is invalid
      getPublisher().onError(new ProtocolException(SC_INVALID_NONCE));
      return;
    }

    try {
      getPublisher().onNext("Sending registration request to " + label);

      // Let the channel build the request payload from the nonce and send it to the remote node.
      final byte[] request = (byte[]) Channel.dispatch(new Object[]{channel, Conversions.toAsciiByteArray(nonce)},
                                                       -1021364385 * -471307423, 1021364385 * -471307423,
                                                       System.identityHashCode(channel));
      // Command 3328 carries the request built from the ASCII bytes of the nonce.
      final ApplicationMessage registrationMessage = new ApplicationMessage(3328, request);
      ApplicationMessage responseMessage = channel.send(channelManager, context, registrationMessage);

      // Determine result of the operation
      StatusCode status = registrationStatus(responseMessage);
      // A non-null status ends the procedure; the finally block still closes the channel.
      if (status != null) {
        getPublisher().onError(new ProtocolException(status));
        return;
      }
      getPublisher().onNext("Parsing response");

      // Hand the response payload to the channel
      Channel.dispatch(new Object[]{channel, responseMessage.getPayloadAsBytes()},
                       -337014447 * 1569792191, 337014447 * -1037035092,
                       System.identityHashCode(channel));

      getPublisher().onNext("Verifying registration");

      // Send a registration confirmation
      final ApplicationMessage confirmationMessage = new ApplicationMessage(3330);
      responseMessage = channel.send(channelManager, context, confirmationMessage);

      // Determine result of the operation
      status = verificationStatus(responseMessage);
      if (status != null) {
        getPublisher().onError(new ProtocolException(status));
        return;
      }

      // Completion is published only after both the request and the confirmation returned a null
      // status.
      getPublisher().onComplete(channel);
    } catch (final IOException e) {
      getPublisher().onError(e);
    } catch (final ChannelCompromise e) {
      getPublisher().onError(e);
    } catch (final IllegalArgumentException e) {
      getPublisher().onError(e);
    } catch (final Exception e) {
      getPublisher().onError(e);
    } finally {
      try {
        // Closing runs on every path inside the try, and a failure to close is only logged so it
        // cannot replace the result already published.
        channel.close();
      } catch (final IOException e) {
        BackendLogger.INSTANCE.w("IOException while closing " + getLogTag() + ": " + e);
      }
    }
  }

  /**
   * Checks the format of a registration code.
   *
   * @param nonce the registration code
   * @return true if the code does not consist of exactly {@link #REG_NONCE_LENGTH} digits
   */
  private static boolean isInvalidNonce(String nonce)
  {
    return (Boolean) dispatch(new Object[]{nonce}, -781741377 * 1137275776, 781741377 * 1836038402,
                              (int) System.currentTimeMillis());
  }

  /**
   * Analyses the result of the registration request and maps the result to a status code.
   *
   * @param responseMessage the response from the remote node
   * @return the {@link StatusCode} detailing the result of the registration, or null if the registration was
   * successful
   */
  private static StatusCode registrationStatus(ApplicationMessage responseMessage)
  {
    return (StatusCode) dispatch(new Object[]{responseMessage}, -715969625 * -1852745637,
                                 715969625 * -1852745637, (int) System.currentTimeMillis());
  }

  /**
   * Analyses the result of the registration confirmation (verification) and maps the result to a status code.
   *
   * @param responseMessage the response from the remote node
   * @return the {@link StatusCode} detailing the result of the registration, or null if the registration was
   * successful
   */
  private static StatusCode verificationStatus(ApplicationMessage responseMessage)
  {
    return (StatusCode) dispatch(new Object[]{responseMessage}, 1908268077 * -258509655,
                                 -1908268077 * 1523491076, (int) System.currentTimeMillis());
  }

  @Override
  public final void execute(Object object)
  {
    // A non-String argument throws ClassCastException outside the try block, so the channel is not
    // closed.
    execute((String) object);
  }

  private static Object toStatusCode(Object[] args)
  {
    ApplicationMessage responseMessage = (ApplicationMessage) args[0];

    // Logs the full response payload at debug level.
    BackendLogger.INSTANCE.d("Response: %s, %s", responseMessage.getCommand(),
                             responseMessage.getPayloadAsString());

    // Command 3329 is the only successful reply to the registration request and yields null, which
    // lets execute continue.
    if (responseMessage.getCommand() == 3329) {
      return null;
    }

    switch (responseMessage.getCommand()) {
      case 1:
      case 2:
        return SC_GENERIC_ERROR;
      case 3:
        return SC_COMMUNICATION_ERROR;
      case ApplicationMessage.END_OF_TRANSMISSION:
        break;
      case 3329:
        // There was a registration, but the response data is invalid
        if (responseMessage.getPayloadAsString().length() != 160) {
          return SC_GENERIC_ERROR;
        }
        break;
      case 3332:
        return SC_UNKNOWN_NONCE;
      default:
        return SC_UNEXPECTED_RESPONSE;
    }

    // Only END_OF_TRANSMISSION reaches this line and is reported as a gateway error.
    return SC_GATEWAY_ERROR;
  }

  private static Object checkCommand(Object[] args)
  {
    ApplicationMessage responseMessage = (ApplicationMessage) args[0];

    // Command 3331 is the only accepted reply to the confirmation; every other command maps to an
    // unexpected response.
    if (responseMessage.getCommand() == 3331) {
      return null;
    }

    return SC_UNEXPECTED_RESPONSE;
  }

  private static Object isInvalidNonceFormat(Object[] args)
  {
    String nonce = (String) args[0];

    // The pattern must match the whole string and \d covers only ASCII digits, so "1234567890123"
    // passes while 12 digits, 14 digits or embedded spaces fail.
    return !nonce.matches("\\d{" + REG_NONCE_LENGTH + "}");
  }

  public static Object dispatch(Object[] args, int key1, int key2, int seed)
  {
    // The selector evaluates to key1 + key2
    switch (-559 * key1 + 561 * key2 + -560 * ~(~seed | key1) + -560 * ~(~key2 | key1 | seed)
            + 560 * (~(~key1 | key2) | ~(~seed | key2))) {
      case 1:
        return checkCommand(args);
      case 2:
        return isInvalidNonceFormat(args);
      default:
        return toStatusCode(args);
    }
  }
}
