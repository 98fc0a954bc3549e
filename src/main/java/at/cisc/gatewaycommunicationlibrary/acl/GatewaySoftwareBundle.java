/*
 * Pairs gateway firmware bytes with a BLESoftwareBundle, and rejects firmware above
 * MAX_FIRMWARE_SIZE at construction, so no instance holds more than 92000 firmware bytes.
 */
package at.cisc.gatewaycommunicationlibrary.acl;

import at.cisc.gatewaycommunicationlibrary.ble.exception.LibraryException;

public class GatewaySoftwareBundle {

    private static final int MAX_FIRMWARE_SIZE = 92 * 1000;
    private final byte[] firmware;
    private final BLESoftwareBundle bleSoftwareBundle;

    /**
     * A length of exactly 92000 bytes is accepted, while 92001 throws LibraryException with an
     * empty byte array; a null firmware array throws NullPointerException.
     */
    public GatewaySoftwareBundle(byte[] firmware, BLESoftwareBundle bleSoftwareBundle) throws LibraryException {
        if (firmware.length > MAX_FIRMWARE_SIZE) {
            throw new LibraryException("Firmware is grater than MAX_FIRMWARE_SIZE = " + MAX_FIRMWARE_SIZE / 1000 + "kb", new byte[0]);
        }

        this.firmware = firmware;
        this.bleSoftwareBundle = bleSoftwareBundle;
    }

    public BLESoftwareBundle getBleSoftwareBundle() {
        return bleSoftwareBundle;
    }

    public byte[] getFirmware() {
        return firmware;
    }
}
