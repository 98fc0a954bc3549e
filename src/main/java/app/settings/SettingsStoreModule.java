/*
 * Supplies a SettingsStore over the PreferenceStore; create builds a new one on each get(). The
 * store reads developer mode from the preferences on every access, so a change to that setting
 * shows up without building the store again.
 */
package app.settings;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SettingsStoreModule implements Factory<SettingsStore> {
    private final Provider<PreferenceStore> preferenceStore;

    private SettingsStoreModule(Provider<PreferenceStore> preferenceStore) {
        this.preferenceStore = preferenceStore;
    }

    public static SettingsStoreModule provide(Provider<PreferenceStore> preferenceStore) {
        return new SettingsStoreModule(preferenceStore);
    }

    @Override
    public SettingsStore get() {
        return create(preferenceStore.get());
    }

    public static SettingsStore create(PreferenceStore preferenceStore) {
        return new SettingsStore(preferenceStore);
    }
}
