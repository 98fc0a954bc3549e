/*
 * Builds the byte arrays for the APDU-style commands sent to the tag and parses the tag's replies.
 * Each array holds a class byte, an instruction byte, P1P2, a length byte and any data. The
 * private constructor classifies each command once, from its instruction byte and P1.
 * CommandResponse then uses that CommandType to split a reply into payload and status word. For
 * read and write instructions, a P1 of 0x40 or more means the MP tunnel and a lower P1 means
 * memory.
 */
package panasonic;

import ch.evvarix.nfcapp.devcom.impl.MpOperation;

import com.google.common.io.BaseEncoding;

import mp.tunnel.MpMessageType;
import mp.tunnel.NfcTag;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class PanasonicCommand {

    /**
     * This is the whole backing array of the constructor's buffer. Every factory fills its buffer
     * exactly to capacity, so no unused trailing bytes are ever sent.
     */
    private final byte[] bytes;
    /**
     * The constructor derives this from the bytes. It chooses how send parses the reply.
     */
    private final CommandType type;
    /**
     * Used only in toString. equals and hashCode ignore it.
     */
    private final String symbolicName;

    /**
     * These commands carry no per-call data, so the static block builds them once and shares them.
     */
    public static final PanasonicCommand READ_VERSION;
    public static final PanasonicCommand SELECT_EF_FILE;
    public static final PanasonicCommand FETCH_MP_ANSWER;

    static {
        // P1P2 0x400C gives P1 0x40, so the constructor classes FETCH_MP_ANSWER as TUNNEL_READ. LE
        // 0x0C asks for up to 12 bytes.
        ByteBuffer buff = ByteBuffer.allocate(5);
        buff.put((byte) 0x00); // CLA
        buff.put((byte) 0xB0); // INS
        buff.putShort((short) 0x400C); // P1P2
        buff.put((byte) 0x0C); // LE

        FETCH_MP_ANSWER = new PanasonicCommand("FETCH_MP_ANSWER", buff);

        // P1 is 0x00 here, so READ_VERSION is a MEMORY_READ. LE 4 matches the four bytes
        // readDeviceInfo decodes.
        buff = ByteBuffer.allocate(5);
        buff.put((byte) 0x0); // CLA
        buff.put((byte) 0xB0); // INS
        buff.putShort((short) 0x0038); // P1P2
        buff.put((byte) 0x04); // LE

        READ_VERSION = new PanasonicCommand("READ_VERSION", buff);

        // Select EF-file
        buff = ByteBuffer.allocate(7);
        // INS 0xA4 makes this a SELECT, so its reply must be a bare status word. LC 2 is followed
        // by two zero data bytes.
        buff.put((byte) 0x0); // CLA
        buff.put((byte) 0xA4); // INS
        buff.putShort((short) 0x020C); // P1P2
        buff.put((byte) 0x02); // LC
        buff.putShort((short) 0x0000);

        SELECT_EF_FILE = new PanasonicCommand("SELECT_EF_FILE", buff);
    }

    public static PanasonicCommand getReadVersion() {
        return READ_VERSION;
    }

    public static PanasonicCommand getSelectEfFile() {
        return SELECT_EF_FILE;
    }

    /**
     * Builds a new instance on every call. It writes a four-byte MP frame into the tunnel: the
     * frame length 4, the GET_LAST_MP_ANSWER type code and device address 1. P1 0x40 makes it a
     * TUNNEL_WRITE.
     */
    public static PanasonicCommand getLastMpAnswer() {
        ByteBuffer buff = ByteBuffer.allocate(9);
        buff.put((byte) 0x00); // CLA
        buff.put((byte) 0xD6); // INS
        buff.putShort((short) 0x4000); // P1P2
        buff.put((byte) 0x04); // LC
        buff.putShort((short) 0x0004); // MP Frame length
        buff.put(MpMessageType.GET_LAST_MP_ANSWER.getCode());
        buff.put((byte) 1); // Device address

        return new PanasonicCommand("GET_LAST_MP_ANSWER", buff);
    }

    /**
     * Wraps the frame from MpMessageType.buildMpCommand in a tunnel write. LC is the frame length
     * cast to one byte. For example, a 10-byte frame gives a 15-byte command with LC 0x0A.
     */
    public static PanasonicCommand mpCommand(MpOperation op, byte... data) {
        byte[] payload = MpMessageType.buildMpCommand(op, data);
        ByteBuffer buff = ByteBuffer.allocate(5 + payload.length);
        buff.put((byte) 0x00); // CLA
        buff.put((byte) 0xD6); // INS
        buff.putShort((short) 0x4000); // P1P2
        buff.put((byte) payload.length); // LC = data len

        buff.put(payload);

        return new PanasonicCommand("MP_COMMAND(" + op.getSymbolicName() + ")", buff);
    }

    /**
     * Same layout as mpCommand, but carries the frame from buildEmptyFrame. readTlvs sends it as a
     * probe.
     */
    public static PanasonicCommand invalidMpCommand() {
        byte[] payload = MpMessageType.buildEmptyFrame();
        ByteBuffer buff = ByteBuffer.allocate(5 + payload.length);
        buff.put((byte) 0x00); // CLA
        buff.put((byte) 0xD6); // INS
        buff.putShort((short) 0x4000); // P1P2
        buff.put((byte) payload.length); // LC = data len

        buff.put(payload);

        return new PanasonicCommand("INVALID_MP_COMMAND", buff);
    }

    /**
     * The argument goes only into the LE byte, the number of bytes requested, and P1P2 is fixed at
     * 0x0034. Only its low eight bits survive, so readMemory(119) requests 0x77 bytes.
     */
    public static PanasonicCommand readMemory(int podRawAddress) {
        ByteBuffer buff = ByteBuffer.allocate(5);
        buff.put((byte) 0x00); // CLA
        buff.put((byte) 0xB0); // INS
        buff.putShort((short) 0x0034); // P1P2
        buff.put((byte) podRawAddress); // LE

        return new PanasonicCommand("READ_MEMORY", buff);
    }

    /**
     * Writes to the same P1P2 0x0034 that readMemory reads. LC is data.length cast to a byte.
     */
    public static PanasonicCommand writeMemory(byte[] data) {
        ByteBuffer buff = ByteBuffer.allocate(5 + data.length);
        buff.put((byte) 0x00); // CLA
        buff.put((byte) 0xD6); // INS
        buff.putShort((short) 0x0034); // P1P2
        buff.put((byte) data.length); // LC = data len

        buff.put(data);

        return new PanasonicCommand("WRITE_MEMORY", buff);
    }

    /**
     * Instruction type and data direction
     */
    public enum CommandType {
        MEMORY_READ, // B0
        MEMORY_WRITE, // D6
        TUNNEL_READ, // B0
        TUNNEL_WRITE, // D6
        SELECT // A4
    }

    /**
     * Byte 1 is INS and byte 2 is P1, the high byte of P1P2, because ByteBuffer writes big-endian
     * by default. For example, 0xD6 with P1P2 0x4000 gives TUNNEL_WRITE, and 0xB0 with 0x0034
     * gives MEMORY_READ. Any other INS throws IllegalArgumentException at construction.
     */
    private PanasonicCommand(String symbolicName, ByteBuffer buff) {
        this.symbolicName = symbolicName;
        bytes = buff.array();
        boolean memory = buff.get(2) < 0x40;
        byte instruction = buff.get(1);

        switch (instruction) {
            case (byte) 0xB0:
                type = memory ? CommandType.MEMORY_READ : CommandType.TUNNEL_READ;
                break;
            case (byte) 0xA4:
                type = CommandType.SELECT;
                break;
            case (byte) 0xD6:
                type = memory ? CommandType.MEMORY_WRITE : CommandType.TUNNEL_WRITE;
                break;
            default:
                throw new IllegalArgumentException(String.format("Unknown instruction code: %x", instruction));
        }

    }

    /**
     * Equality and the hash code depend only on the command bytes. Two commands with the same
     * bytes but different symbolic names are therefore equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof PanasonicCommand) {
            return Arrays.equals(((PanasonicCommand) o).bytes, bytes);
        }
        return false;
    }

    /**
     * Sends this command to an NFC tag.
     *
     * @param tag A connected NFC tag
     * @return The response following the command
     */
    public CommandResponse send(NfcTag tag) throws PanasonicProtocolException {
        // Parses the raw transceive reply by this command's type. An unknown status code, or a
        // write or select reply that is not exactly two bytes, surfaces here as
        // PanasonicProtocolException.
        return new CommandResponse(type, tag.transceive(bytes));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        // Prints the whole command in upper-case hex, e.g. "Panasonic TUNNEL_READ
        // (FETCH_MP_ANSWER) : [00B0400C0C]".
        return String.format("Panasonic %s (%s) : [%s]", type, symbolicName, BaseEncoding.base16().encode(bytes));
    }

    /**
     * Splits a reply into the payload and the two-byte status word at its end. payload is null
     * when no bytes precede the status.
     */
    public static class CommandResponse {
        final StatusWord status;
        final byte[] payload;

        public CommandResponse(CommandType type, byte[] data) throws PanasonicProtocolException {
            // The last two bytes are always treated as the status word.
            int dataLen = data.length - 2;
            switch (type) {
                case MEMORY_READ:
                    ByteBuffer buff = ByteBuffer.wrap(data);

                    // Example: a 6-byte READ_VERSION reply gives dataLen 4, payload from bytes 0
                    // to 3, and the status from bytes 4 and 5.
                    if (dataLen > 0) {
                        payload = new byte[dataLen];
                        buff.get(payload);
                    } else {
                        payload = null;
                    }
                    status = StatusWord.fromBytes(buff.get(), buff.get());
                    break;
                case TUNNEL_READ:
                    buff = ByteBuffer.wrap(data);

                    // A tunnel reply starts with a big-endian length. The payload is re-read from
                    // position 0 with that length, so it includes the two length bytes. The buffer
                    // then jumps to dataLen to read the status. Example: 00 05 AA BB CC 90 00
                    // gives payload 00 05 AA BB CC and status OK.
                    if (dataLen > 0) {
                        int size = buff.getShort();
                        payload = new byte[size];
                        ((Buffer) buff).position(0);
                        buff.get(payload);
                        ((Buffer) buff).position(dataLen);
                    } else {
                        payload = null;
                    }
                    status = StatusWord.fromBytes(buff.get(), buff.get());
                    break;
                case MEMORY_WRITE:
                case SELECT:
                case TUNNEL_WRITE:
                    // Write and select replies carry no data and must be exactly the two status
                    // bytes.
                    status = StatusWord.parse(data);
                    payload = null;

                    break;
                default:
                    throw new PanasonicProtocolException("Unknown instruction type: " + type);
            }
        }
    }
}
