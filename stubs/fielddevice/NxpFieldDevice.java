/*
 * Stand-in of a device (test classpath only), not app code: a field device whose NFC chip is an
 * NXP NTAG I2C plus 2k, as the app meets it over NfcA, with the device itself switched off (its I2C
 * side never enables the SRAM tunnel: session register SRAM_MIRROR_BLOCK stays 0). It holds the
 * chip's two 1 KB sectors and answers FAST_READ (3A), WRITE (A2), SRAM write (A6, stored only) and
 * SECTOR_SELECT (C2 FF, then the sector packet that the chip acknowledges passively, i.e. with no
 * answer). User memory (sector 0 from page 4, then sector 1) holds an empty NDEF TLV and the
 * terminator, the config bytes (NFC protocol version, block header length 4) padded to a page, one
 * data block header (DHV, DDV, data length) and the block's data ending in its CRC32.
 */
package fielddevice;

import android.content.Intent;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

public class NxpFieldDevice implements FieldDevice {
    private static final int SECTOR_SIZE = 1024;
    private static final int USER_START = 16;
    private static final int SECTOR_0_USER_BYTES = 888;
    private static final int DATA_START = 12;
    private static final byte ACK = 0x0A;

    private final byte[] uid;
    private final byte[] memory = new byte[2 * SECTOR_SIZE];
    private final int dataLength;
    private int sector;
    private boolean sectorSelectArmed;

    /**
     * @param uid        7-byte UID, starting with 04 (NXP)
     * @param dataLength length of the data block, its CRC32 included
     */
    public NxpFieldDevice(byte[] uid, int protocol, int dhv, int ddv, int dataLength) {
        this.uid = uid.clone();
        this.dataLength = dataLength;
        System.arraycopy(uid, 0, memory, 0, uid.length);
        memory[12] = (byte) 0xE1;
        memory[13] = 0x10;
        memory[14] = 0x6D;
        writeUser(0, new byte[]{0x03, 0x00, (byte) 0xFE, (byte) protocol, 4, 0, 0, 0});
        writeUser(8, new byte[]{(byte) dhv, (byte) ddv, (byte) (dataLength >> 8), (byte) dataLength});
        updateCrc();
    }

    /** Sets bytes of the data block from {@code offset} on, keeping its CRC valid. */
    public NxpFieldDevice eeprom(int offset, byte... bytes) {
        writeUser(DATA_START + offset, bytes);
        updateCrc();
        return this;
    }

    public byte[] eeprom() {
        return readUser(DATA_START, dataLength);
    }

    public Intent nfcIntent() {
        return FieldDevices.nfcAIntent(uid, this);
    }

    private int address(int userOffset) {
        return userOffset < SECTOR_0_USER_BYTES ? USER_START + userOffset : SECTOR_SIZE + userOffset - SECTOR_0_USER_BYTES;
    }

    private void writeUser(int offset, byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            memory[address(offset + i)] = bytes[i];
        }
    }

    private byte[] readUser(int offset, int length) {
        final byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = memory[address(offset + i)];
        }
        return result;
    }

    private void updateCrc() {
        final byte[] data = eeprom();
        final CRC32 crc = new CRC32();
        crc.update(data, 0, data.length - 4);
        writeUser(DATA_START + data.length - 4, ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    @Override
    public byte[] transceive(byte[] command) {
        if (sectorSelectArmed) {
            sectorSelectArmed = false;
            sector = command[0];
            return null;
        }
        final int base = sector * SECTOR_SIZE;
        switch (command[0]) {
            case 0x3A:
                return Arrays.copyOfRange(memory, base + (command[1] & 0xFF) * 4, base + ((command[2] & 0xFF) + 1) * 4);
            case (byte) 0xA2:
                System.arraycopy(command, 2, memory, base + (command[1] & 0xFF) * 4, 4);
                return new byte[]{ACK};
            case (byte) 0xA6:
                System.arraycopy(command, 3, memory, (command[1] & 0xFF) * 4, 64);
                return new byte[]{ACK};
            case (byte) 0xC2:
                sectorSelectArmed = true;
                return new byte[]{ACK};
            default:
                return null;
        }
    }
}
