/*
 * Defines a final IOException for conditions that keep a BLE link from being set up: missing
 * Bluetooth LE or location permissions, Bluetooth LE or location services switched off, or no
 * Bluetooth LE support. Codes 1 to 5 each map to a fixed message, and forErrorCode is the public
 * way to build one.
 */
package at.cisc.gatewaycommunicationlibrary.acl.exception;

import java.io.IOException;

public final class BLELinkException extends IOException {
    // ====================================
    // Error codes
    // ====================================
    public final static int BLUETOOTH_LE_PERMISSION_NOT_GRANTED = 1;
    public final static int REQUEST_LOCATION_PERMISSION_NOT_GRANTED = 2;
    public final static int BLUETOOTH_LE_NOT_ENABLED = 3;
    public final static int LOCATION_SERVICE_NOT_ENABLED = 4;
    public final static int BLUETOOTH_LE_NOT_SUPPORTED = 5;
    private final int errorCode;

    /**
     * An unlisted code, e.g. 0 or 6, returns "Unknown error," and still stores that code, so
     * getErrorCode can report values outside 1 to 5.
     */
    public static BLELinkException forErrorCode(int errorCode) {
        switch (errorCode) {
            case BLUETOOTH_LE_PERMISSION_NOT_GRANTED:
                return new BLELinkException("BluetoothLE permission not granted.", errorCode);
            case REQUEST_LOCATION_PERMISSION_NOT_GRANTED:
                return new BLELinkException("Request location permission not granted.", errorCode);
            case BLUETOOTH_LE_NOT_ENABLED:
                return new BLELinkException("BluetoothLE not enabled.", errorCode);
            case LOCATION_SERVICE_NOT_ENABLED:
                return new BLELinkException("Location service not enabled.", errorCode);
            case BLUETOOTH_LE_NOT_SUPPORTED:
                return new BLELinkException("BluetoothLE not supported.", errorCode);
            default:
                return new BLELinkException("Unknown error,", errorCode);
        }
    }

    // ====================================
    // Exception
    // ====================================
    BLELinkException(String message, int errorCode) {
        // This is the only constructor, so every instance has the "BLE link error. Error code =
        // <n>" prefix; a null message becomes an empty suffix.
        super(String.format("BLE link error. Error code = %d %s", errorCode, message == null ? "" : message));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
