/*
 * Stand-in support (test classpath only), not app code: a Robolectric shadow of IsoDep that hands
 * each transceive to the field-device stand-in behind the tag (see FieldDevices), as the NFC
 * controller would hand the APDU to the device's chip. Without a device it behaves as ShadowIsoDep.
 */
package fielddevice;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

@Implements(IsoDep.class)
public class ShadowFieldDeviceIsoDep extends ShadowIsoDep {
    private Tag tag;

    @Override
    @Implementation
    protected void __constructor__(Tag tag) {
        super.__constructor__(tag);
        this.tag = tag;
    }

    @Implementation
    protected Tag getTag() {
        return tag;
    }

    @Override
    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        final FieldDevice device = tag == null ? null : FieldDevices.find(tag.getId());
        if (device == null) {
            return super.transceive(data);
        }
        if (!isConnected()) {
            throw new TagLostException("Tag is not connected");
        }
        return device.transceive(data);
    }
}
