/*
 * Pairs a byte array with an int block address for writeDataBlocks and writeEeprom; both fields
 * are final, but the array is kept as passed.
 */
package at.cisc.gatewaycommunicationlibrary.acl;

public class WriteBlock {

        private final byte[] data;
        private final int blockAddress;

        public WriteBlock(byte[] data, int blockAddress) {
            this.data = data;
            this.blockAddress = blockAddress;
        }

        public int getBlockAddress() {
            return blockAddress;
        }

        public byte[] getData() {
            return data;
        }
    }
