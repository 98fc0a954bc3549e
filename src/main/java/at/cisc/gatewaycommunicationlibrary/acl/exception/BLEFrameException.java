/*
 * Defines an IOException for malformed BLE frames that carries a negative error code. forErrorCode
 * turns a code into a prefixed message of the form "BLE Frame error. Error code = <n> <text>", and
 * the one-argument constructor keeps the raw message with code -1.
 */
package at.cisc.gatewaycommunicationlibrary.acl.exception;

import java.io.IOException;

public class BLEFrameException extends IOException {
    // ====================================
    // Error codes
    // ====================================
    private final int errorCode;

    public final static int FRAME_LENGTH_ERROR = -4;
    public final static int CRC_ERROR = -5;
    public final static int GENERAL_PARSE_ERROR = -1;
    public final static int DATA_LENGTH_ERROR = -3;
    public final static int WRONG_STRUCTURE = -2;

    /**
     * CRC_ERROR only breaks out of the switch, so it and any unlisted code reach the final return
     * with "Unknown error," while keeping the passed code, e.g. -5.
     */
    public static BLEFrameException forErrorCode(int errorCode) {
        switch(errorCode) {
            case FRAME_LENGTH_ERROR:
                return new BLEFrameException("Frame length wrong. CRC field missing in BLE Frame.", errorCode);
            case CRC_ERROR:
                break;
            case GENERAL_PARSE_ERROR:
                return new BLEFrameException("BLE Frame can not be parsed.", errorCode);
            case DATA_LENGTH_ERROR:
                return new BLEFrameException("Wrong data length. Header payload length info != payload length.", errorCode);
            case WRONG_STRUCTURE:
                return new BLEFrameException("Wrong BLE frame structure.", errorCode);
        }
        return new BLEFrameException("Unknown error,", errorCode);
    }

    // ====================================
    // Exception
    // ====================================
    BLEFrameException(String message) {
        super(message);
        // -1 equals GENERAL_PARSE_ERROR, so an exception built from a plain message reports the
        // same code as a general parse failure.
        this.errorCode = -1;
    }

    BLEFrameException(String message, int errorCode) {
        super(String.format("BLE Frame error. Error code = %d %s", errorCode, message == null ? "" : message));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
