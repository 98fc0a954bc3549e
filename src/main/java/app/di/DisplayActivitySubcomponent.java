/*
 * Dagger-Android injector for DisplayActivity. Its Factory makes a subcomponent for one activity
 * instance, and that subcomponent's inject fills the activity's fields.
 */
package app.di;

import dagger.android.AndroidInjector;
import ch.evvarix.display.ui.activities.DisplayActivity;

public interface DisplayActivitySubcomponent extends AndroidInjector<DisplayActivity> {

    @Override
    void inject(DisplayActivity instance);

    interface Factory extends AndroidInjector.Factory<DisplayActivity> {
        @Override
        DisplayActivitySubcomponent create(DisplayActivity instance);
    }
}
