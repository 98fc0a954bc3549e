package at.cisc.gatewaycommunicationlibrary.utils;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Frame checksum (CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF) and firmware payloads.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    public static short calculateCRC16(byte[] bytes) {
        return crc16(bytes, bytes.length);
    }

    /** The last two bytes hold the CRC-16 (big-endian) of all bytes before them. */
    public static boolean checkCRC16(byte[] bytes) {
        if (bytes == null || bytes.length < 2) {
            return false;
        }
        int len = bytes.length - 2;
        short expected = (short) (((bytes[len] & 0xFF) << 8) | (bytes[len + 1] & 0xFF));
        return crc16(bytes, len) == expected;
    }

    public static byte[] toFirmwarePayload(byte[] firmware) {
        return Arrays.copyOf(firmware, firmware.length);
    }

    /** Firmware 1.0.x and 1.1.0 expect the image preceded by its length (u16, big-endian). */
    public static byte[] toLegacyFirmwarePayload(byte[] firmware, short length) {
        return ByteBuffer.allocate(2 + firmware.length).putShort(length).put(firmware).array();
    }

    private static short crc16(byte[] bytes, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return (short) crc;
    }
}
