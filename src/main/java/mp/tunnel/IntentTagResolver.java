/*
 * Turns an NFC discovery intent into an NfcTag connection wrapper, keyed by the tag UID in hex.
 * Tags that offer neither IsoDep nor NfcA are rejected with IllegalArgumentException.
 */
package mp.tunnel;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.os.Build;

import com.google.common.base.Joiner;
import com.google.common.io.BaseEncoding;

/** Resolves the tag of an NFC intent to an IsoDep or NfcA connection; other tags are rejected. */
public class IntentTagResolver implements TagFromIntentResolver {
    @Override
    public NfcTag resolveTag(Intent i) {
        Tag t;
        // From API 33 the type-safe getParcelableExtra overload is used; older releases only offer
        // the untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            t = i.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag.class);
        } else {
            t = i.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        }
        if (t == null) {
            throw new IllegalArgumentException("Cannot extract tag from intent");
        }
        // Guava base16 gives uppercase hex, two characters per UID byte.
        final var tagId = BaseEncoding.base16().encode(t.getId());

        // IsoDep is tried first, so a tag that supports both technologies gets an IsoDep
        // connection.
        final var iso = IsoDep.get(t);
        if (iso != null) {
            return new IsoDepTagConnection(iso, tagId);
        }

        final var nfcA = NfcA.get(t);
        if (nfcA != null) {
            return new NfcATagConnection(nfcA, tagId);
        }

        final var j = Joiner.on(", ").skipNulls();
        throw new IllegalArgumentException("Unsupported tag with UID " + tagId + " and technology list: " + j.join(t.getTechList()));
    }
}
