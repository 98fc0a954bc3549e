/*
 * Builds an AppHelper from a PreferenceStore and a LogConfigurator, making a new one on each call
 * to provide.
 */
package app.di;

import app.settings.AppHelper;
import app.settings.PreferenceStore;
import ch.ergon.android.util.LogConfigurator;

public final class AppHelperModule {
    private AppHelperModule() {
    }

    public static AppHelper provide(DisplayModule module, PreferenceStore preferenceStore, LogConfigurator logConfigurator) {
        return new AppHelper(preferenceStore, logConfigurator);
    }
}
