/*
 * Supplies a PreferencesFactory over the PreferenceStore. Each get() resolves the store and create
 * wraps it, so the SharedPreferences the factory hands out are the same ones that store reads and
 * writes.
 */
package app.settings;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PreferencesFactoryModule implements Factory<PreferencesFactory> {
    private final Provider<PreferenceStore> preferenceStore;

    private PreferencesFactoryModule(Provider<PreferenceStore> preferenceStore) {
        this.preferenceStore = preferenceStore;
    }

    public static PreferencesFactoryModule provide(Provider<PreferenceStore> preferenceStore) {
        return new PreferencesFactoryModule(preferenceStore);
    }

    @Override
    public PreferencesFactory get() {
        return create(preferenceStore.get());
    }

    public static PreferencesFactory create(PreferenceStore preferenceStore) {
        return new PreferencesFactory(preferenceStore);
    }
}
