/*
 * Stand-in support (test classpath only), not app code: a Robolectric shadow of NfcA that hands
 * each transceive to the field-device stand-in behind the tag (see FieldDevices), as the NFC
 * controller would hand the frame to the device's chip. Robolectric has no NfcA shadow of its own.
 */
package fielddevice;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcA;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

@Implements(NfcA.class)
public class ShadowFieldDeviceNfcA extends ShadowBasicTagTechnology {
    private Tag tag;
    private int timeout;

    @Implementation
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    @Implementation
    protected Tag getTag() {
        return tag;
    }

    @Implementation
    protected void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Implementation
    protected int getTimeout() {
        return timeout;
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        final FieldDevice device = FieldDevices.find(tag.getId());
        if (device == null || !isConnected()) {
            throw new TagLostException("Tag is not connected");
        }
        final byte[] answer = device.transceive(data);
        if (answer == null) {
            throw new TagLostException("No answer from tag");
        }
        return answer;
    }
}
