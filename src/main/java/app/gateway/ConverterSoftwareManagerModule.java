/*
 * Supplies ConverterSoftwareManager with the app's Resources. The Resources sit behind a Provider
 * and are resolved on each get().
 */
package app.gateway;

import android.content.res.Resources;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ConverterSoftwareManagerModule implements Factory<ConverterSoftwareManager> {
    private final Provider<Resources> resources;

    private ConverterSoftwareManagerModule(Provider<Resources> resources) {
        this.resources = resources;
    }

    public static ConverterSoftwareManagerModule provide(Provider<Resources> resources) {
        return new ConverterSoftwareManagerModule(resources);
    }

    @Override
    public ConverterSoftwareManager get() {
        // Each call resolves the Resources Provider and constructs a new ConverterSoftwareManager.
        return create(resources.get());
    }

    public static ConverterSoftwareManager create(Resources resources) {
        return new ConverterSoftwareManager(resources);
    }
}
