/*
 * An IOException whose message is built from a numeric error code; forErrorCode maps the three
 * known codes to fixed texts and any other code to "Unknown error.".
 */
package at.cisc.gatewaycommunicationlibrary.ble.exception;

import java.io.IOException;

public class LibraryException extends IOException {

    public static final int NOT_SUPPORTED_TYPE_A = 1;
    public static final int NOT_SUPPORTED_TYPE_B = 2;
    public static final int DISABLE_TRANSPARENT_MODE = 3;

    public LibraryException(String message, byte[] data) {
        super(message);
    }

    LibraryException(String message, int errorCode, byte[] data) {
        super(String.format("Handle error in library. Error code = %d %s", errorCode, message == null ? "" : message));
    }

    /**
     * For code 1 the message reads "Handle error in library. Error code = 1 Not supported for Type
     * A tag."; a null message in the three-argument constructor becomes an empty suffix.
     */
    public static LibraryException forErrorCode(int errorCode, byte[] data) {
        switch (errorCode) {
            case NOT_SUPPORTED_TYPE_A:
                return new LibraryException("Not supported for Type A tag.", errorCode, data);
            case NOT_SUPPORTED_TYPE_B:
                return new LibraryException("Not supported for Type B tag.", errorCode, data);
            case DISABLE_TRANSPARENT_MODE:
                return new LibraryException("We've been waiting for a long time - disable transparent mode.", errorCode, data);
            default:
                return new LibraryException("Unknown error.", errorCode, data);
        }
    }
}
