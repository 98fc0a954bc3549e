/*
 * Static member injectors for SettingsActivity, each assigning one dependency directly to an
 * activity field. Several target fields carry names that differ from their method.
 */
package app.display;

import app.settings.AppHelper;
import app.settings.PreferenceStore;
import ch.evvarix.display.ui.activities.SettingsActivity;
import ch.evvarix.nfcapp.model.ui.UnitTranslationProvider;
import ch.evvarix.nfcapp.profile.ProfileDescriptorSource;

public final class SettingsMembers {
    private SettingsMembers() {
    }

    public static void injectPreferences(SettingsActivity instance, PreferenceStore preferences) {
        instance.preferences = preferences;
    }

    /**
     * The AppHelper is stored in the field debugPermissionChecker.
     */
    public static void injectAppHelper(SettingsActivity instance, AppHelper appHelper) {
        instance.debugPermissionChecker = appHelper;
    }

    /**
     * The ProfileDescriptorSource goes into the field profileLoader.
     */
    public static void injectProfileFactory(SettingsActivity instance, ProfileDescriptorSource profileDescriptorSource) {
        instance.profileLoader = profileDescriptorSource;
    }

    /**
     * The UnitTranslationProvider is stored in the field unitTranslationProvider.
     */
    public static void injectUiStateFactory(SettingsActivity instance, UnitTranslationProvider unitTranslationProvider) {
        instance.unitTranslationProvider = unitTranslationProvider;
    }
}
