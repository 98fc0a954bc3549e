/*
 * Lists the message-type codes of the tunnel protocol and offers static helpers to build command
 * and empty frames and to read length, status and payload from answer frames. Each frame starts
 * with a big-endian two-byte length that covers the whole frame, followed by the type byte at
 * offset 2.
 */
package mp.tunnel;

import ch.evvarix.nfcapp.devcom.impl.MpOperation;
import ch.ergon.android.util.AppLog;
import ch.ergon.android.util.ByteUtils;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

/**
 * Nfc message types and frame helpers of the tunnel protocol.
 */
public enum MpMessageType {
    MP_COMMAND(0x01),
    GET_LAST_MP_ANSWER(0x02),

    MP_ANSWER(0x03),
    MP_ANSWER_DELAYED(0x04),
    MP_ANSWER_ERROR(0x05),
    PROTOCOL_ERROR(0x06);

    private static final AppLog.TagLogger LOG = new AppLog.TagLogger(MpMessageType.class);
    private final int code;

    MpMessageType(final int code) {
        this.code = code;
    }

    /**
     * Encodes the header byte: size + 1 in the upper nibble, 0x1 in the lower nibble.
     *
     * @param size The payload size.
     * @return The encoded header byte.
     */
    public static byte encodeHeaderByte(final int size) {
        // For size 2, (3 << 4) | 1 gives 0x31. For sizes of 15 or more the value no longer fits
        // the upper nibble; size 15 gives 256 | 1, which the byte cast cuts down to 0x01.
        return (byte) (((size + 1) << 4) | 0x01);
    }

    public static Response parseAnswer(final byte[] data) {
        final ByteBuffer buffer = ByteBuffer.wrap(data);
        final int length = buffer.getShort();
        // The length at offset 0 must cover at least the five header bytes and must not exceed the
        // received array. For example, length 8 yields the three payload bytes at offsets 5 to 7,
        // and any trailing bytes past length are ignored.
        if (length < 5 || length > data.length) {
            throw new BufferUnderflowException();
        }
        final byte[] answer = new byte[length - 5];
        ((Buffer) buffer).position(5);
        buffer.get(answer);
        LOG.debug("Extracted mp answer bytes: %s", ByteUtils.encodeHex(answer));
        return Response.ofData(answer);
    }

    public static int readStatusCode(final byte[] data) {
        // The status is the byte at offset 4, read unsigned so that values above 0x7F stay
        // positive.
        return ByteUtils.byteToUnsignedInt(data[4]);
    }

    public static int readLength(final byte[] data) {
        final ByteBuffer buffer = ByteBuffer.wrap(data);
        ((Buffer) buffer).position(3);
        return buffer.getShort();
    }

    public static MpMessageType fromCode(final int code) {
        for (final MpMessageType msgType : values()) {
            if (msgType.code == code) {
                return msgType;
            }
        }
        // An unknown code is a hard failure; no default type is returned.
        throw new NoSuchElementException("Not able to find EvvarixNfcCommandV1 for " + code + ".");
    }

    /**
     * Layout: two-byte total length (payload + 6), MP_COMMAND type, 0x01, header byte, opcode,
     * then the payload. For a two-byte payload the frame is 8 bytes long with header 0x31. A
     * payload longer than 32761 bytes overflows the short length.
     */
    public static byte[] buildMpCommand(final MpOperation compat3Operation, final byte... data) {
        final short len = (short) (data.length + 6);
        final ByteBuffer buffer = ByteBuffer.allocate(len);

        buffer.putShort(len);
        buffer.put(MP_COMMAND.getCode());
        buffer.put((byte) 0x01);
        buffer.put(encodeHeaderByte(data.length));
        buffer.put(compat3Operation.getOpCode());
        for (final byte b : data) {
            buffer.put(b);
        }

        return buffer.array();
    }

    public static byte[] buildEmptyFrame() {
        // Four bytes: length 4, type 0x00, then 0x01. No constant has type 0x00, so fromFrame on
        // this frame throws NoSuchElementException.
        final ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putShort((short) 4);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x01);
        return buffer.array();
    }

    public byte getCode() {
        return (byte) this.code;
    }

    public static MpMessageType fromFrame(final byte[] bytes) {
        // The signed byte at offset 2 is widened to int; every defined code is between 1 and 6, so
        // sign extension does not affect the match.
        return MpMessageType.fromCode(bytes[2]);
    }
}
