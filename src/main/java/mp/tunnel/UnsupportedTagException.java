package mp.tunnel;

import java.io.IOException;

/**
 * This exception is thrown by the UnsupportedTagChannel.
 */
public class UnsupportedTagException extends IOException {

    /**
     * Being an IOException, it reaches the existing IOException handlers, such as
     * DeviceConnection's.
     */
    public UnsupportedTagException(String message) {
        super(message);
    }
}
