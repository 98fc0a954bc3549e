/*
 * Defines an IOException for BLE communication failures that carries an integer error code.
 * Callers normally get one from forErrorCode, which maps each known code to a fixed text and
 * passes it to the two-argument constructor, so the message reads "BLE Communication error. Error
 * code = <n> <text>". The one-argument constructor keeps the raw message and records -1 as the
 * code.
 */
package at.cisc.gatewaycommunicationlibrary.acl.exception;

import java.io.IOException;

public class BLECommunicationException extends IOException {
    // ====================================
    // Error codes
    // ====================================
    public final static int DISCONNECTED = 3;
    private final int errorCode;

    public final static int NO_COMMUNICATION_ERROR = 2;
    public final static int NO_RESPONSE_PENDING_TIMEOUT = 1;
    public final static int MAX_FRAME_LENGTH_ERROR = -4;

    /**
     * Any code other than the four constants, e.g. 7, reaches the default branch and yields
     * "Unknown error." while still keeping 7 as its code.
     */
    public static BLECommunicationException forErrorCode(int errorCode) {
        switch (errorCode) {
        case MAX_FRAME_LENGTH_ERROR:
            return new BLECommunicationException("Maximum frame size reached.", errorCode);
        case NO_COMMUNICATION_ERROR:
            return new BLECommunicationException("No BluetoothLE communication between central and peripheral.", errorCode);
        case DISCONNECTED:
            return new BLECommunicationException("Disconnected during transmission.", errorCode);
        case NO_RESPONSE_PENDING_TIMEOUT:
            return new BLECommunicationException("No response pending. A timeout occurred.", errorCode);
        default:
            return new BLECommunicationException("Unknown error.", errorCode);
        }
    }

    // ====================================
    // Exception
    // ====================================
    BLECommunicationException(String message) {
        super(message);
        this.errorCode = -1;
    }

    BLECommunicationException(String message, int errorCode) {
        // A null message is formatted as an empty string instead of "null"; for code 3 the result
        // is "BLE Communication error. Error code = 3 Disconnected during transmission."
        super(String.format("BLE Communication error. Error code = %d %s", errorCode, message == null ? "" : message));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
