/*
 * Static member injector that assigns the NfcConnectionManager to DisplayActivity's
 * nfcConnectionManager field.
 */
package app.display;

import ch.evvarix.display.ui.activities.DisplayActivity;
import mp.tunnel.NfcConnectionManager;

public final class NfcSessionMembers {
    private NfcSessionMembers() {
    }

    public static void injectNfcSession(DisplayActivity instance, NfcConnectionManager nfcConnectionManager) {
        instance.nfcConnectionManager = nfcConnectionManager;
    }
}
