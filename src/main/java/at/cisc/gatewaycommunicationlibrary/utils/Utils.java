/*
 * Formats bytes as uppercase hex, two characters per byte with no separator; null gives an empty
 * string. For example, 0x0A, 0xF3 gives "0AF3".
 */
package at.cisc.gatewaycommunicationlibrary.utils;

public final class Utils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Utils() {
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops the sign bits that the shift carries in for negative bytes.
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }
}
