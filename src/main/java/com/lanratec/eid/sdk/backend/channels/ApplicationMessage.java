package com.lanratec.eid.sdk.backend.channels;

import com.lanratec.eid.sdk.backend.utils.Conversions;
import com.lanratec.eid.sdk.backend.utils.Loggable;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Represents an application message.
 * The payload can be read as both a hex string (see {@link #getPayloadAsString()}) or
 * as a byte array (see {@link #getPayloadAsBytes()})
 */
public final class ApplicationMessage implements Loggable {
    public static final int SERVER_MESSAGE = 1;

    public static final int ACK_ACK = 5;

    public static final int END_OF_TRANSMISSION = 0x99;

    public static final int COMM_ERROR = 0x307;
    public static final int ERROR = 0x308;

    private final int command;

    private static final byte[] EMPTY_BYTES = new byte[0];

    private String payload = null;
    private byte[] payloadBytes = null;

    public ApplicationMessage(int command, String payload) {
        this.command = command;
        // A null or empty string is stored as null, so getPayloadAsString later returns "" and
        // getPayloadAsBytes returns EMPTY_BYTES.
        if (payload != null && payload.length() != 0) {
            this.payload = payload;
        } else {
            this.payload = null;
        }
    }

    public ApplicationMessage(int command, byte[] payloadBytes) {
        this.command = command;
        // A null or empty array becomes the shared EMPTY_BYTES. The given array is kept as is, not
        // copied, and the string form stays null until it is asked for.
        if (payloadBytes != null && payloadBytes.length != 0) {
            this.payloadBytes = payloadBytes;
        } else {
            this.payloadBytes = EMPTY_BYTES;
        }
    }

    public ApplicationMessage(int command) {
        this(command, "");
    }

    public ApplicationMessage(int command, JSONObject payloadAsJsonObj) {
        this(command, Conversions.toAsciiHexString(payloadAsJsonObj.toString()));
    }

    /**
     * Creates a new ApplicationMessage from a byte array.
     * <p>
     *
     * The first eight bytes of the argument form the header, with the message command in
     * bytes four to seven, and the remaining bytes represent the message payload.
     * @param bytes serialized message
     * @return new {@code ApplicationMessage} instance
     */
    static ApplicationMessage fromBytes(byte[] bytes) {
        return (ApplicationMessage) dispatch(new Object[]{bytes}, -348107645 * 1413974299, 348107645 * 1413974299, (int) System.currentTimeMillis());
    }

    /**
     * Messages are equal when their commands and payload bytes match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ApplicationMessage) {
                ApplicationMessage that = (ApplicationMessage)obj;
                return this.getCommand() == that.getCommand() && Arrays.equals(this.getPayloadAsBytes(), that.getPayloadAsBytes());
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        return 31 * (31 * 17 + getCommand()) + Arrays.hashCode(getPayloadAsBytes());
    }

    @Override
    public String toString() {
        // Only the command appears here; the payload is left out.
        return Conversions.toHexPadd(this.command, 8);
    }

    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }

    /**
     * @return command as padded hex followed by the payload string
     */
    String toHexString() {
        return (String) dispatch(new Object[]{this}, 29342485 * 136498973, -29342485 * 1487475424, System.identityHashCode(this));
    }

    /**
     * Returns the message payload (as hex string)
     * @return {@code String} object
     */
    public String getPayloadAsString() {
        // The hex string is built once from the bytes and kept, so later calls return the same
        // value.
        if (this.payload == null) {
            this.payload = this.payloadBytes != null ? Conversions.toHexString(this.payloadBytes) : "";
        }

        return this.payload;
    }

    /**
     * @return Message payload as {@code byte[]}
     */
    public byte[] getPayloadAsBytes() {
        // The bytes are built once from the hex string and kept. Callers get the stored array
        // itself, not a copy.
        if (this.payloadBytes == null) {
            if (this.payload != null) {
                this.payloadBytes = Conversions.toByteArray(this.payload);
            } else {
                this.payloadBytes = EMPTY_BYTES;
            }
        }

        return this.payloadBytes;
    }

    /**
     * @return message's command
     */
    public int getCommand() {
        return this.command;
    }

    private static Object deserialize(Object[] args) {
        byte[] bytes = (byte[])args[0];
        // The header needs all eight bytes before the command can be read, so shorter input is
        // rejected here.
        if (bytes.length < 8) {
            throw new IllegalArgumentException("Argument is too short for a serialized application message");
        } else {
            ByteBuffer header = ByteBuffer.wrap(bytes, 0, 8);

            try {
                // ByteBuffer reads big-endian, so the command is bytes four to seven and bytes
                // zero to three are not read. For example, a header of 00 00 00 00 00 00 00 05
                // gives command 5 (ACK_ACK).
                int command = ByteBuffer.wrap(bytes, 0, 8).getInt(4);
                // The payload is a copy of everything after the header. An input of exactly eight
                // bytes gives an empty copy, which the constructor swaps for EMPTY_BYTES.
                return new ApplicationMessage(command, Arrays.copyOfRange(bytes, 8, bytes.length));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Value " + header + " does not represent a 4-byte signed integer");
            }
        }
    }

    private static Object describe(Object[] args) {
        ApplicationMessage message = (ApplicationMessage)args[0];
        return Conversions.toHexPadd(message.command, 8) + message.getPayloadAsString();
    }

    /**
     * Routes to {@link #describe(Object[])} or {@link #deserialize(Object[])} depending on the keys.
     */
    public static Object dispatch(Object[] args, int key1, int key2, int seed) {
        switch (-495 * key1 + -495 * key2 + 992 * (~(~key1 | ~key2) | ~(~key1 | seed))
                + -496 * (~(~key1 | ~key2) | ~(~key1 | seed) | ~(~seed | key1 | key2)) + 496 * (key2 | seed)) {
            case 1:
                return describe(args);
            default:
                return deserialize(args);
        }
    }
}
