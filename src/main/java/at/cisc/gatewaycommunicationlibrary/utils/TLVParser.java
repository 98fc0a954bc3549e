/*
 * Walks the bytes one entry at a time and keeps each value under its tag, in the order tags first
 * appear.
 */
package at.cisc.gatewaycommunicationlibrary.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses the TLV answers of the converter: a 1-byte tag, a 1-byte length, then the value.
 */
public class TLVParser {

    public static Map<Integer, byte[]> parseTLVData(byte[] data) {
        Map<Integer, byte[]> result = new LinkedHashMap<>();
        int offset = 0;
        // A lone trailing byte, too short to hold a tag and a length, is ignored. A repeated tag
        // replaces the earlier value but keeps its first position. For example, 01 02 AA BB 05 00
        // gives {1: AA BB, 5: empty}.
        while (offset + 2 <= data.length) {
            int tag = data[offset] & 0xFF;
            int length = data[offset + 1] & 0xFF;
            if (offset + 2 + length > data.length) {
                throw new IllegalArgumentException("TLV with tag " + tag + " exceeds the data (" + data.length + " bytes)");
            }
            byte[] value = new byte[length];
            System.arraycopy(data, offset + 2, value, 0, length);
            result.put(tag, value);
            offset += 2 + length;
        }
        return result;
    }
}
