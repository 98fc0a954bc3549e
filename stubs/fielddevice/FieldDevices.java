/*
 * Stand-in support (test classpath only), not app code: the field devices in reach of the
 * (simulated) NFC antenna, by tag UID, so that the NFC shadows find the device behind a Tag.
 */
package fielddevice;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import com.google.common.io.BaseEncoding;

public final class FieldDevices {
    private static final int NFC_A = 1;
    private static final int ISO_DEP = 3;
    private static final Map<String, FieldDevice> DEVICES = new HashMap<>();

    private FieldDevices() {
    }

    static void attach(byte[] uid, FieldDevice device) {
        DEVICES.put(BaseEncoding.base16().encode(uid), device);
    }

    /** An NFC intent with an IsoDep tag of the given UID, answered by the device. */
    static Intent isoDepIntent(byte[] uid, FieldDevice device) {
        attach(uid, device);
        final Tag tag = Tag.createMockTag(uid, new int[]{ISO_DEP}, new Bundle[]{new Bundle()}, 1L);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** An NFC intent with an NfcA tag (NTAG: SAK 00, ATQA 44 00) of the given UID, answered by the device. */
    static Intent nfcAIntent(byte[] uid, FieldDevice device) {
        attach(uid, device);
        final Bundle extras = new Bundle();
        extras.putShort("sak", (short) 0);
        extras.putByteArray("atqa", new byte[]{0x44, 0x00});
        final Tag tag = Tag.createMockTag(uid, new int[]{NFC_A}, new Bundle[]{extras}, 1L);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    static FieldDevice find(byte[] uid) {
        return DEVICES.get(BaseEncoding.base16().encode(uid));
    }
}
