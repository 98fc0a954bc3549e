/*
 * IOException for failed or malformed exchanges with the tag. It carries the StatusWord the tag
 * returned, or null when only a message describes the failure.
 */
package panasonic;

import com.google.common.base.Preconditions;

import java.io.IOException;

public class PanasonicProtocolException extends IOException {

    private final StatusWord status;

    PanasonicProtocolException(StatusWord status) {
        super("Panasonic protocol error. Status = " + status);
        this.status = status;
        // Rejects OK with IllegalArgumentException, so getStatus never returns OK.
        Preconditions.checkArgument(status != StatusWord.OK, "Status is OK, no reason to throw an exception");

    }

    public PanasonicProtocolException(String message) {
        super(message);
        this.status = null;
    }

    public StatusWord getStatus() {
        return status;
    }

}
