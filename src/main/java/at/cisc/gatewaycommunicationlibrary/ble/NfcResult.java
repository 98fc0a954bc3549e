/*
 * Builds fixed 11-byte NFC result messages, one per constant: a lead byte, a zero byte, two
 * big-endian 4-byte integers and a closing byte, in a fresh array on each encode call.
 */
package at.cisc.gatewaycommunicationlibrary.ble;

import java.nio.ByteBuffer;

public enum NfcResult {
    NFC_SUCCESS {
        @Override
        public byte[] encode() {

            // 1 + 1 + 4 + 4 + 1 = 11 bytes, so the buffer is exactly full when the array is
            // returned.
            ByteBuffer buf = ByteBuffer.allocate(11);

            buf.put((byte) 0x02);
            buf.put((byte) 0x00);

            buf.putInt(500);
            buf.putInt(500);
            buf.put((byte) 0x02);

            return buf.array();
        }
    },

    NFC_ERROR {
        @Override
        public byte[] encode() {
            ByteBuffer buf = ByteBuffer.allocate(11);

            buf.put((byte) 0x01);
            buf.put((byte) 0x00);

            buf.putInt(2000);
            buf.putInt(10);
            buf.put((byte) 0x01);

            return buf.array();
        }
    };

    public abstract byte[] encode();
}
