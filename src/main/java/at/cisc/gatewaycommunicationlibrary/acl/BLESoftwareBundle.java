/*
 * Holds two byte arrays, stack and app, exactly as passed; GatewaySoftwareBundle carries one
 * alongside the firmware.
 */
package at.cisc.gatewaycommunicationlibrary.acl;

public class BLESoftwareBundle {

    private final byte[] stack;
    private final byte[] app;

    public BLESoftwareBundle(byte[] stack, byte[] app) {
        this.stack = stack;
        this.app = app;
    }

    public byte[] getApp() {
        return app;
    }

    public byte[] getStack() {
        return stack;
    }
}
