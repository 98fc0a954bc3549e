/*
 * Stand-in support (test classpath only), not app code: the field devices in reach of the
 * (simulated) NFC antenna, by tag UID, so that the NFC shadows find the device behind a Tag.
 */
package fielddevice;

import java.util.HashMap;
import java.util.Map;

import com.google.common.io.BaseEncoding;

public final class FieldDevices {
    private static final Map<String, FieldDevice> DEVICES = new HashMap<>();

    private FieldDevices() {
    }

    static void attach(byte[] uid, FieldDevice device) {
        DEVICES.put(BaseEncoding.base16().encode(uid), device);
    }

    static FieldDevice find(byte[] uid) {
        return DEVICES.get(BaseEncoding.base16().encode(uid));
    }
}
