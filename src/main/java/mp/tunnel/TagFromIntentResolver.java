/*
 * Turns an Android Intent into the NfcTag it carries.
 */
package mp.tunnel;

import android.content.Intent;

public interface TagFromIntentResolver {
    NfcTag resolveTag(final Intent intent);
}
