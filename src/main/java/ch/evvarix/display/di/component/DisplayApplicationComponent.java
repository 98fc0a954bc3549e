/*
 * Contract for the display application's top-level injector. Four exposed accessors hand out the
 * shared profile, configuration and preference objects, and inject fills in a DisplayApplication.
 */
package ch.evvarix.display.di.component;

import app.annotations.Exposed;
import app.injection.AppInjector;
import app.settings.PreferenceStore;

import android.app.Application;

import ch.evvarix.display.application.DisplayApplication;
import ch.evvarix.nfcapp.model.config.ConfigurationFactory;
import ch.evvarix.nfcapp.profile.DeviceProfileFactory;
import ch.evvarix.nfcapp.profile.UiProfileReader;

public interface DisplayApplicationComponent extends AppInjector {

    @Exposed
    ConfigurationFactory provideConfigFactory();

    @Exposed
    DeviceProfileFactory provideDeviceProfileFactory();

    @Exposed
    PreferenceStore provideDisplayAppPreferences();

    @Exposed
    UiProfileReader provideUiProfileReader();

    /**
     * The Application must be set before build() is called.
     */
    interface Builder {

        Builder application(Application application);

        DisplayApplicationComponent build();
    }

    /**
     * Fills in the members of the given DisplayApplication.
     */
    void inject(DisplayApplication activity);
}
