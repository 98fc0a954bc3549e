/*
 * Static member injector that writes a PreferenceStore straight into the activity's preferences
 * field. The private constructor keeps the class from being instantiated.
 */
package app.display;

import app.settings.PreferenceStore;
import ch.evvarix.display.ui.activities.RequestDebugPermissionsActivity;

public final class DebugActivityMembers {
    private DebugActivityMembers() {
    }

    public static void injectPreferences(RequestDebugPermissionsActivity instance, PreferenceStore preferences) {
        instance.preferences = preferences;
    }
}
