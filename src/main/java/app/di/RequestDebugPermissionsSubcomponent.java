/*
 * Dagger-Android injector for RequestDebugPermissionsActivity. The nested Factory takes the
 * activity instance and returns a subcomponent, and that subcomponent's inject sets the activity's
 * injected fields.
 */
package app.di;

import dagger.android.AndroidInjector;
import ch.evvarix.display.ui.activities.RequestDebugPermissionsActivity;

public interface RequestDebugPermissionsSubcomponent extends AndroidInjector<RequestDebugPermissionsActivity> {

    @Override
    void inject(RequestDebugPermissionsActivity instance);

    interface Factory extends AndroidInjector.Factory<RequestDebugPermissionsActivity> {
        @Override
        RequestDebugPermissionsSubcomponent create(RequestDebugPermissionsActivity instance);
    }
}
