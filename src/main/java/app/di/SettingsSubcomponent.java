/*
 * Dagger-Android injector for SettingsActivity. Its Factory creates a subcomponent for one
 * activity, and inject fills that activity's fields.
 */
package app.di;

import dagger.android.AndroidInjector;
import ch.evvarix.display.ui.activities.SettingsActivity;

public interface SettingsSubcomponent extends AndroidInjector<SettingsActivity> {

    @Override
    void inject(SettingsActivity instance);

    interface Factory extends AndroidInjector.Factory<SettingsActivity> {
        @Override
        SettingsSubcomponent create(SettingsActivity instance);
    }
}
