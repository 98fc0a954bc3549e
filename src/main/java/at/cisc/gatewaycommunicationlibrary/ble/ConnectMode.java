/*
 * Two connection modes; the int given to each constant is not stored.
 */
package at.cisc.gatewaycommunicationlibrary.ble;

public enum ConnectMode {

    NORMAL_MODE(1),

    NO_AUTO_RECONNECT_MODE(2);


    ConnectMode(int value) {
    }
}
