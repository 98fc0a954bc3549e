/*
 * Stand-in support (test classpath only), not app code: what every field-device stand-in offers
 * to the NFC shadows: it answers the bytes the app sends to its tag.
 */
package fielddevice;

public interface FieldDevice {
    byte[] transceive(byte[] command);
}
