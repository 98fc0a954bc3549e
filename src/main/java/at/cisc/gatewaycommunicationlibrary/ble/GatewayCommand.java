package at.cisc.gatewaycommunicationlibrary.ble;

import at.cisc.gatewaycommunicationlibrary.acl.WriteBlock;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Each constant builds a frame that starts with a 3-byte header: an opcode byte (0x07 for reads,
 * 0x0A for writes), then a 16-bit module and function ID. Only the encoders a constant overrides
 * work; the others throw UnsupportedOperationException.
 */
public enum GatewayCommand {
    REQUEST_NFC_TAG_TYPE {
        @Override
        public byte[] encode() {
            // A request for the NFC tag is encoded as [0x07, 0x01, 0x00]
            ByteBuffer buf = ByteBuffer.allocate(3);
            buf.put((byte) 0x07); // Request opcode
            // ByteBuffer writes big-endian by default, so the module byte comes before the
            // function byte: 0x0100 is sent as 0x01, 0x00.
            buf.putShort((short) 0x0100); // Module and function ID

            return buf.array();
        }
    },

    REQUEST_NFC_TAG_UID {
        @Override
        public byte[] encode() {
            // A request for the NFC tag is encoded as [0x07, 0x01, 0x01]
            ByteBuffer buf = ByteBuffer.allocate(3);
            buf.put((byte) 0x07); // Request opcode
            buf.putShort((short) 0x0101); // Module and function ID

            return buf.array();
        }
    },

    REQUEST_GATEWAY_ID {
        @Override
        public byte[] encode() {
            // A request for the gateway ID is encoded as [0x07, 0x02, 0x00]
            ByteBuffer buf = ByteBuffer.allocate(3);
            buf.put((byte) 0x07); // Request opcode
            buf.putShort((short) 0x0200); // Module and function ID

            return buf.array();
        }
    },

    WRITE_GATEWAY_NAME {
        @Override
        public byte[] encode() {
            // A request to write a name is encoded as [0x0A, 0x02, 0x00]
            ByteBuffer buf = ByteBuffer.allocate(3);
            buf.put((byte) 0x0A); // Write opcode
            buf.putShort((short) 0x0200); // Module and function ID

            return buf.array();
        }

        @Override
        public byte[] encodeWithPayload(byte[] data) {
            // The payload follows the header directly with no length field, so only the frame
            // length marks where it ends. An empty array gives the same 3 bytes as encode(), and a
            // null array throws NullPointerException.
            ByteBuffer buf = ByteBuffer.allocate(3 + data.length);
            buf.put((byte) 0x0A); // Write opcode
            buf.putShort((short) 0x0200); // Module and function ID
            buf.put(data);

            return buf.array();
        }
    },

    BECKON_FUNCTION {
        @Override
        public byte[] encode() {
            // A beckon request is encoded as [0x0A, 0x03, 0x00]
            ByteBuffer buf = ByteBuffer.allocate(3);
            buf.put((byte) 0x0A); // Write opcode
            buf.putShort((short) 0x0300); // Module and function ID

            return buf.array();
        }
    },

    WRITE_GATEWAY_FIRMWARE {
        @Override
        public byte[] encode() {
            // A request to write firmware is encoded as [0x0A, 0x04, 0x00]
            ByteBuffer buf = ByteBuffer.allocate(3);
            buf.put((byte) 0x0A); // Write opcode
            buf.putShort((short) 0x0400); // Module and function ID

            return buf.array();
        }

        @Override
        public byte[] encodeWithPayload(byte[] data) {
            ByteBuffer buf = ByteBuffer.allocate(3 + data.length);
            buf.put((byte) 0x0A); // Write opcode
            buf.putShort((short) 0x0400); // Module and function ID
            buf.put(data);

            return buf.array();
        }
    },

    WRITE_ENABLE_NFC {
        @Override
        public byte[] encode() {
            // A request to enable NFC is encoded as [0x0A, 0x01, 0xFE]
            ByteBuffer buf = ByteBuffer.allocate(3);
            buf.put((byte) 0x0A); // Write opcode
            // Enable and disable share module 0x01 and differ only in the function byte, 0xFE or
            // 0xFF.
            buf.putShort((short) 0x01FE); // Module and function ID

            return buf.array();
        }
    },

    WRITE_DISABLE_NFC {
        @Override
        public byte[] encode() {
            // A request to disable the NFC chip is encoded as [0x0A, 0x01, 0xFF]
            ByteBuffer buf = ByteBuffer.allocate(3);
            buf.put((byte) 0x0A); // Write opcode
            buf.putShort((short) 0x01FF); // Module and function ID

            return buf.array();
        }
    },

    WRITE_LED_PATTERN {
        @Override
        public byte[] encode() {
            // A request to write the LED pattern is encoded as [0x0A, 0x04, 0x01]
            ByteBuffer buf = ByteBuffer.allocate(3);
            buf.put((byte) 0x0A); // Write opcode
            buf.putShort((short) 0x0401); // Module and function ID

            return buf.array();
        }

        @Override
        public byte[] encodeWithPayload(byte[] data) {
            // Header plus room for the pattern bytes
            ByteBuffer buf = ByteBuffer.allocate(3 + data.length);
            buf.put((byte) 0x0A); // Write opcode
            buf.putShort((short) 0x0401); // Module and function ID
            buf.put(data);

            return buf.array();
        }
    },

    WRITE_CERTIFICATION_NFC {
        @Override
        public byte[] encode() {
            // A request to write the NFC certification is encoded as [0x0A, 0x1F, 0x02]
            ByteBuffer buf = ByteBuffer.allocate(3);
            buf.put((byte) 0x0A); // Write opcode
            buf.putShort((short) 0x1F02); // Module and function ID

            return buf.array();
        }
    },
    WRITE_CERTIFICATION_BLE {
        @Override
        public byte[] encode() {
            // A request to write the BLE certification is encoded as [0x0A, 0x1F, 0x03]
            ByteBuffer buf = ByteBuffer.allocate(3);
            buf.put((byte) 0x0A); // Write opcode
            buf.putShort((short) 0x1F03); // Module and function ID

            return buf.array();
        }
    },

    READ_EEPROM_BLOCKS {
        @Override
        public byte[] encode() {
            // Request to read eeprom blocks: <0x07, 0x01, 0x02>
            ByteBuffer buf = ByteBuffer.allocate(3);
            buf.put((byte) 0x07); // read opcode
            buf.putShort((short) 0x0102); // Module and function ID

            return buf.array();
        }

        @Override
        public byte[] encodeRange(short first, short last) {
            // 7 bytes: the 3-byte header, then first and last as big-endian 16-bit values. For
            // example, first=0x0010 and last=0x0020 encode as 07 01 02 00 10 00 20.
            ByteBuffer buf = ByteBuffer.allocate(7);
            buf.put((byte) 0x07); // read opcode
            buf.putShort((short) 0x0102); // Module and function ID
            buf.putShort(first);
            buf.putShort(last);

            return buf.array();
        }
    },

    WRITE_EEPROM_BLOCKS {
        @Override
        public byte[] encode() {
            // Request to write eeprom blocks: <0x0A, 0x01, 0x02, U16 address, U16 length, U8 n bytes>
            ByteBuffer buf = ByteBuffer.allocate(3);
            buf.put((byte) 0x0A); // write opcode
            buf.putShort((short) 0x0102); // Module and function ID

            return buf.array();
        }

        @Override
        public byte[] encodeBlocks(List<WriteBlock> blocks) {
            int totalSize = 0;
            for (WriteBlock block : blocks) {
                // Each block adds a 2-byte address and a 2-byte length to its data. Two blocks of
                // 16 and 8 bytes give 3 + 20 + 12 = 35. This sum must match what the second loop
                // writes, because the buffer is sized exactly.
                totalSize += block.getData().length + 2 + 2;
            }

            ByteBuffer buf = ByteBuffer.allocate(3 + totalSize);
            buf.put((byte) 0x0A); // write opcode
            buf.putShort((short) 0x0102); // Module and function ID

            for (WriteBlock block : blocks) {
                // The address and the data length are both narrowed to 16 bits, and only their low
                // 16 bits are sent. An empty list gives just the header.
                buf.putShort((short) block.getBlockAddress());
                buf.putShort((short) block.getData().length);
                buf.put(block.getData());
            }

            return buf.array();
        }
    },

    READ_FULL_EEPROM_BLOCKS {
        @Override
        public byte[] encode() {
            // Request to read full eeprom blocks: <0x07, 0x01, 0x09>
            ByteBuffer buf = ByteBuffer.allocate(3);
            buf.put((byte) 0x07); // read opcode
            buf.putShort((short) 0x0109); // Module and function ID

            return buf.array();
        }

        @Override
        public byte[] encodeRange(short first, short last) {
            ByteBuffer buf = ByteBuffer.allocate(7);
            buf.put((byte) 0x07); // read opcode
            buf.putShort((short) 0x0109); // Module and function ID
            buf.putShort(first);
            buf.putShort(last);

            return buf.array();
        }
    },

    WRITE_FULL_EEPROM_BLOCKS {
        @Override
        public byte[] encode() {
            // Request to write full eeprom blocks: <0x0A, 0x01, 0x09, U16 address, U16 length, U8 n bytes>
            ByteBuffer buf = ByteBuffer.allocate(3);
            buf.put((byte) 0x0A); // write opcode
            buf.putShort((short) 0x0109); // Module and function ID

            return buf.array();
        }

        @Override
        public byte[] encodeBlocks(List<WriteBlock> blocks) {
            // Same layout as WRITE_EEPROM_BLOCKS; only the function ID differs (0x09).
            int totalSize = 0;
            for (WriteBlock block : blocks) {
                totalSize += block.getData().length + 2 + 2;
            }

            ByteBuffer buf = ByteBuffer.allocate(3 + totalSize);
            buf.put((byte) 0x0A); // write opcode
            buf.putShort((short) 0x0109); // Module and function ID

            for (WriteBlock block : blocks) {
                buf.putShort((short) block.getBlockAddress());
                buf.putShort((short) block.getData().length);
                buf.put(block.getData());
            }

            return buf.array();
        }
    },

    INVOKE_MP_COMMANDS {
        @Override
        public byte[] encode() {
            // Request to invoke MP commands: <0x0A, 0x01, 0x03>
            ByteBuffer buf = ByteBuffer.allocate(3);
            buf.put((byte) 0x0A); // write opcode
            buf.putShort((short) 0x0103); // Module and function ID

            return buf.array();
        }

        @Override
        public byte[] encodeMpCommands(List<byte[]> blocks, short addr) {
            // Every command gets the same addr prefix, and only the length changes per command.
            // Commands of 5 and 7 bytes give 3 + 9 + 11 = 23.
            int totalSize = 0;
            for (byte[] block : blocks) {
                totalSize += block.length + 2 + 2;
            }

            ByteBuffer buf = ByteBuffer.allocate(3 + totalSize);
            buf.put((byte) 0x0A); // write opcode
            buf.putShort((short) 0x0103); // Module and function ID

            for (byte[] block : blocks) {
                // The same addr is repeated before every command, not advanced between them.
                buf.putShort(addr);
                buf.putShort((short) block.length);
                buf.put(block);
            }

            return buf.array();
        }
    },

    WRITE_LED_ACTION {
        @Override
        public byte[] encode() {
            // Request to change the led action: <0x0A, 0x04, 0x02>
            ByteBuffer buf = ByteBuffer.allocate(3);
            buf.put((byte) 0x0A); // write opcode
            buf.putShort((short) 0x0402); // Module and function ID

            return buf.array();
        }

        @Override
        public byte[] encodeWithPayload(byte[] data) {
            ByteBuffer buf = ByteBuffer.allocate(3 + data.length);
            buf.put((byte) 0x0A); // write opcode
            buf.putShort((short) 0x0402); // Module and function ID
            buf.put(data);

            return buf.array();
        }
    },

    READ_DDV_FROM_EEPROM {
        @Override
        public byte[] encode() {
            // Request to read the DDV from the eeprom: <0x07, 0x01, 0x04>
            ByteBuffer buf = ByteBuffer.allocate(3);
            buf.put((byte) 0x07); // read opcode
            buf.putShort((short) 0x0104); // Module and function ID

            return buf.array();
        }
    },

    READ_DDV_FROM_MP_TUNNEL {
        @Override
        public byte[] encode() {
            // This request has no header-only form; it can only be built through
            // encodeWithPayload.
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] encodeWithPayload(byte[] data) {
            // The caller's payload is appended without a length field.
            ByteBuffer buf = ByteBuffer.allocate(3 + data.length);
            buf.put((byte) 0x07); // read opcode
            buf.putShort((short) 0x0105); // Module and function ID
            buf.put(data);

            return buf.array();
        }
    },

    TEST_MP_TUNNEL_STATE {
        @Override
        public byte[] encode() {
            // This request has no header-only form; it can only be built through
            // encodeWithPayload.
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] encodeWithPayload(byte[] data) {
            ByteBuffer buf = ByteBuffer.allocate(3 + data.length);
            buf.put((byte) 0x07); // read opcode
            buf.putShort((short) 0x0107); // Module and function ID
            buf.put(data);

            return buf.array();
        }
    },

    QUERY_NFC_PROTOCOL_VERSION {
        @Override
        public byte[] encode() {
            // Request to query the NFC protocol version: <0x07, 0x01, 0x06>
            ByteBuffer buf = ByteBuffer.allocate(3);
            buf.put((byte) 0x07); // read opcode
            buf.putShort((short) 0x0106); // Module and function ID

            return buf.array();
        }
    },

    INIT_NFC_COMMUNICATION {
        @Override
        public byte[] encode() {
            // Request to initialize the NFC communication: <0x0A, 0x01, 0x08>
            ByteBuffer buf = ByteBuffer.allocate(3);
            buf.put((byte) 0x0A); // write opcode
            buf.putShort((short) 0x0108); // Module and function ID

            return buf.array();
        }
    };

    /**
     * Every constant has to supply the bare header form.
     */
    public abstract byte[] encode();

    /**
     * Default for commands that take no payload; the same applies to the three encoders below.
     */
    public byte[] encodeWithPayload(byte[] payload) {
        throw new UnsupportedOperationException();
    }

    public byte[] encodeMpCommands(List<byte[]> blocks, short addr) {
        throw new UnsupportedOperationException();
    }

    public byte[] encodeBlocks(List<WriteBlock> blocks) {
        throw new UnsupportedOperationException();
    }

    public byte[] encodeRange(short first, short last) {
        throw new UnsupportedOperationException();
    }
}
