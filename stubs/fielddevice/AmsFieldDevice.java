/*
 * Stand-in of a device (test classpath only), not app code: a switched-off field device whose NFC chip
 * is an AMS NFC frontend in transparent mode, as the app meets it over NfcA (NFC Forum type 2 blocks of
 * 4 bytes). READ (30) answers four blocks, WRITE (A2) stores one and answers 0A; blocks FC-FF are the
 * transparent buffer, which only holds what was written since no device firmware answers. From block 3:
 * the capability container, an empty NDEF TLV with its terminator FE, the protocol byte, the device
 * descriptor version, padding to a block, the CRC32 of the header so far, then the data area: the
 * 24-bit data version (DDV), the data block count and the data, ending in the CRC32 of the area.
 */
package fielddevice;

import android.content.Intent;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

public class AmsFieldDevice implements FieldDevice {
    private static final int HEADER_START = 12;
    private static final int DATA_START = 28;
    private static final byte ACK = 0x0A;

    private final byte[] uid;
    private final byte[] memory = new byte[256 * 4];
    private final int dataLength;

    /**
     * @param uid        7-byte UID, starting with 3F (AMS)
     * @param dataLength length of the data area in bytes (a multiple of 4), DDV header and CRC32 included
     */
    public AmsFieldDevice(byte[] uid, int protocol, int dhv, int ddv, int dataLength) {
        this.uid = uid.clone();
        this.dataLength = dataLength;
        System.arraycopy(uid, 0, memory, 0, uid.length);
        System.arraycopy(new byte[]{(byte) 0xE1, 0x10, 0x10, 0x00, 0x03, 0x00, (byte) 0xFE, (byte) protocol, (byte) dhv},
            0, memory, HEADER_START, 9);
        putCrc(HEADER_START, 12);
        System.arraycopy(new byte[]{(byte) (ddv >> 16), (byte) (ddv >> 8), (byte) ddv, (byte) (dataLength / 4 - 1)},
            0, memory, DATA_START, 4);
        putCrc(DATA_START, dataLength - 4);
    }

    private void putCrc(int start, int length) {
        final CRC32 crc = new CRC32();
        crc.update(memory, start, length);
        ByteBuffer.wrap(memory, start + length, 4).putInt((int) crc.getValue());
    }

    /** Sets bytes of the data area from {@code offset} on, keeping its CRC valid. */
    public AmsFieldDevice eeprom(int offset, byte... bytes) {
        System.arraycopy(bytes, 0, memory, DATA_START + offset, bytes.length);
        putCrc(DATA_START, dataLength - 4);
        return this;
    }

    public byte[] eeprom() {
        return Arrays.copyOfRange(memory, DATA_START, DATA_START + dataLength);
    }

    public Intent nfcIntent() {
        return FieldDevices.nfcAIntent(uid, this);
    }

    @Override
    public byte[] transceive(byte[] command) {
        final int block = command[1] & 0xFF;
        switch (command[0]) {
            case 0x30:
                final byte[] answer = new byte[16];
                for (int i = 0; i < 16; i++) {
                    answer[i] = memory[(block * 4 + i) % memory.length];
                }
                return answer;
            case (byte) 0xA2:
                System.arraycopy(command, 2, memory, block * 4, 4);
                return new byte[]{ACK};
            default:
                return null;
        }
    }
}
