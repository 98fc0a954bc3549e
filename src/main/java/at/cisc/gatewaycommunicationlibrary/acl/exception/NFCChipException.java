/*
 * Defines an IOException for errors reported by an NFC chip path. create reads a type byte, an
 * error byte and a status short from the start of a response, and the message shows all three. The
 * type constants name the layer the error came from.
 */
package at.cisc.gatewaycommunicationlibrary.acl.exception;

import java.io.IOException;
import java.nio.ByteBuffer;

public class NFCChipException extends IOException {
    public final static byte AMS_EXCEPTION				 = (byte)0x01;
    public final static byte LIBRARY_EXCEPTION			 = (byte)0xFF;
    public final static byte MP_COMMAND_EXCEPTION		 = (byte)0x04;
    public final static byte MP_TUNNEL_EXCEPTION		 = (byte)0x03;
    public final static byte NFC_COMMUNICATION_EXCEPTION = (byte)0x05;
    public final static byte NXP_EXCEPTION				 = (byte)0x06;
    public final static byte PANASONIC_EXCEPTION		 = (byte)0x02;
    public final static byte PN532_EXCEPTION			 = (byte)0xFE;

    /**
     * ByteBuffer reads big-endian and Java evaluates arguments left to right, so {0x01, 0x02,
     * 0x00, 0x10} gives type 1, error 2 and status 16; fewer than four bytes throws
     * BufferUnderflowException.
     */
    public static NFCChipException create(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data);
        return new NFCChipException(b.get(), b.get(), b.getShort());
    }

    private final byte type;
    private final byte errorCode;
    private final short statusWord;

    private NFCChipException(byte type, byte errorCode, short statusWord) {
        // Bytes are printed as signed decimals, so LIBRARY_EXCEPTION (0xFF) shows as -1.
        super("NFCChipException Type: " + type + ", Error Code: " + errorCode + ", Status Word: " + statusWord);
        this.type = type;
        this.errorCode = errorCode;
        this.statusWord = statusWord;
    }

    public byte getErrorCode() {
        return this.errorCode;
    }

    public short getStatusWord() {
        return statusWord;
    }

    public byte getType() {
        return type;
    }

}
