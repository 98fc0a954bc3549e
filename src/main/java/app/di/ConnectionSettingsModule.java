/*
 * Provides ConnectionSettings by returning the SettingsStore from its provider. The store itself
 * serves as the connection settings, so reads and writes through either type reach the same
 * object. get resolves the store on each call.
 */
package app.di;

import app.connection.ConnectionSettings;
import app.settings.SettingsStore;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ConnectionSettingsModule implements Factory<ConnectionSettings> {
    private final DisplayModule module;
    private final Provider<SettingsStore> settingsStore;

    private ConnectionSettingsModule(DisplayModule module, Provider<SettingsStore> settingsStore) {
        this.module = module;
        this.settingsStore = settingsStore;
    }

    public static ConnectionSettingsModule provide(DisplayModule module, Provider<SettingsStore> settingsStore) {
        return new ConnectionSettingsModule(module, settingsStore);
    }

    @Override
    public ConnectionSettings get() {
        return create(module, settingsStore.get());
    }

    /**
     * No conversion or copy happens here; the SettingsStore is returned under its
     * ConnectionSettings type.
     */
    public static ConnectionSettings create(DisplayModule module, SettingsStore settingsStore) {
        return settingsStore;
    }
}
