/*
 * Maps the two status bytes at the end of each reply to named conditions. Codes not in the list
 * throw PanasonicProtocolException instead of getting a default.
 */
package panasonic;

import ch.ergon.android.util.ByteUtils;

import java.nio.ByteBuffer;

public enum StatusWord {
    OK(0x9000),
    NO_RESPONSE_FROM_HOST(0x5000),
    HOST_ERROR(0x5100),
    INVALID_LCLE(0x6700),
    INVALID_P1P2(0x6A86),
    INVALID_INS(0x6D00),
    INVALID_CLA(0x6E00),
    SELF_DIAG_ERROR(0x6F00);

    /**
     * Stored as a signed short, so codes of 0x8000 and above, such as OK, are negative. fromBytes
     * builds its key the same way, so they still match.
     */
    private final short value;

    private StatusWord(int code) {
        value = (short) code;
    }

    private static StatusWord fromCode(short code) throws PanasonicProtocolException {
        for (StatusWord w : values()) {
            if (code == w.value) {
                return w;
            }
        }

        // The message shows the signed decimal short, so 0x9100 appears as -28416.
        throw new PanasonicProtocolException("Unknown status code value: " + code);
    }

    public static StatusWord fromBytes(byte b1, byte b2) throws PanasonicProtocolException {
        // Example: bytes 0x90 and 0x00 combine to 0x9000, which casts to -28672 and equals
        // OK.value.
        return fromCode((short) ((ByteUtils.byteToUnsignedInt(b1) << 8) | ByteUtils.byteToUnsignedInt(b2)));
    }

    public static StatusWord parse(byte[] b) throws PanasonicProtocolException {
        // Any length other than exactly two bytes throws, with the bytes shown in hex.
        if (b.length == 2) {
            return fromCode(ByteBuffer.wrap(b).getShort());
        }

        throw new PanasonicProtocolException("StatusWord must be 2 bytes long, but was: " + ByteUtils.encodeHex(b));
    }

    @Override
    public String toString() {
        // Masking with 0xFFFF prints OK as OK(0x9000) and not the sign-extended ffff9000.
        return String.format("%s(0x%s)", super.toString(), Integer.toHexString(value & 0xFFFF));
    }

}
