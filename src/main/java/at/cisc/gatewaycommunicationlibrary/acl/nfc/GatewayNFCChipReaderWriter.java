/*
 * Declares NFC operations on the gateway: leaving transparent mode, running a list of MP commands,
 * and reading and writing data blocks.
 */
package at.cisc.gatewaycommunicationlibrary.acl.nfc;

import java.util.List;

public interface GatewayNFCChipReaderWriter {
    void disableTransparentMode();
    List<byte[]> invokeMPCommands(List<?> mpCommands);
    byte[] readDataBlocks(short startBlock, short blockCount);
    boolean writeDataBlocks(byte[] blocks, byte[] data);
}
