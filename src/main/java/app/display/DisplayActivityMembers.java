/*
 * Static member injectors for DisplayActivity, each assigning directly to a non-private field of
 * the given activity. They must run before the activity reads those fields, and none of them
 * checks its arguments for null.
 */
package app.display;

import androidx.lifecycle.ViewModelStore;

import app.feedback.ReportGenerator;
import app.gateway.ZipConverterController;
import app.settings.PreferenceStore;
import at.cisc.gatewaycommunicationlibrary.acl.BLECentralController;
import ch.evvarix.display.ui.activities.DisplayActivity;
import ch.evvarix.display.ui.activities.DisplayUiController;
import ch.evvarix.display.ui.activities.DisplayUiModel;
import javax.inject.Provider;

public final class DisplayActivityMembers {
    private DisplayActivityMembers() {
    }

    /**
     * Stores the ReportGenerator in the activity's reportGenerator field, which the activity uses
     * for its cyclic configuration reads and writes.
     */
    public static void injectNavigator(DisplayActivity instance, ReportGenerator reportGenerator) {
        instance.reportGenerator = reportGenerator;
    }

    /**
     * The model goes into the field named displayUiModelImpl.
     */
    public static void injectUiModel(DisplayActivity instance, DisplayUiModel displayUiModel) {
        instance.displayUiModelImpl = displayUiModel;
    }

    public static void injectDisplayController(DisplayActivity instance, DisplayUiController displayController) {
        instance.displayController = displayController;
    }

    public static void injectPreferences(DisplayActivity instance, PreferenceStore preferences) {
        instance.preferences = preferences;
    }

    /**
     * The store is written to sharedViewModelStore.
     */
    public static void injectViewModelStore(DisplayActivity instance, ViewModelStore viewModelStore) {
        instance.sharedViewModelStore = viewModelStore;
    }

    /**
     * The BLE central controller is handed over as an instance. The ZipConverterController stays
     * behind a Provider, so a controller is obtained only when the activity calls get() on it.
     */
    public static void injectConverters(DisplayActivity instance, BLECentralController bleCentralController,
            Provider<ZipConverterController> zipConverterController) {
        instance.bleCentralController = bleCentralController;
        instance.zipConverterController = zipConverterController;
    }
}
