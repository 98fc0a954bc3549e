/*
 * Checked exception that pairs an EepromCrcException cause with the DeviceConfiguration it relates
 * to, which stays available through getResponse.
 */
package mp.tunnel;

import app.config.DeviceConfiguration;

class ResponseException extends Exception {

    private final DeviceConfiguration response;

    public ResponseException(DeviceConfiguration response, EepromCrcException cause) {
        super(cause);
        this.response = response;
    }

    public DeviceConfiguration getResponse() {
        return response;
    }

}
