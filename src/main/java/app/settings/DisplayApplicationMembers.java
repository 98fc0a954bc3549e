/*
 * Sets the injected fields of DisplayApplication by direct assignment, one method per field: the
 * dispatching injector, the error handler, the device profile factory, the preference store and
 * the app helper. These fields are lateinit in DisplayApplication, so reading one before its
 * method has run throws.
 */
package app.settings;

import app.errors.DefaultErrorHandler;
import ch.evvarix.display.application.DisplayApplication;
import ch.evvarix.nfcapp.profile.DeviceProfileFactory;
import dagger.android.DispatchingAndroidInjector;

public final class DisplayApplicationMembers {
    private DisplayApplicationMembers() {
    }

    public static void injectDispatchingInjector(DisplayApplication instance, DispatchingAndroidInjector<Object> dispatchingInjector) {
        instance.dispatchingInjector = dispatchingInjector;
    }

    public static void injectErrorHandler(DisplayApplication instance, DefaultErrorHandler errorHandler) {
        instance.errorHandler = errorHandler;
    }

    public static void injectConfigFactory(DisplayApplication instance, DeviceProfileFactory deviceProfileFactory) {
        instance.deviceProfileFactory = deviceProfileFactory;
    }

    public static void injectPreferences(DisplayApplication instance, PreferenceStore preferences) {
        instance.preferences = preferences;
    }

    public static void injectAppHelper(DisplayApplication instance, AppHelper appHelper) {
        instance.appHelper = appHelper;
    }
}
