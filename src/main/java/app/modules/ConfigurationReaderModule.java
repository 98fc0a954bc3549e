/*
 * Supplies the ConfigurationReader as the NfcConnectionManager from its provider. create returns
 * that manager itself, so the configuration reader and the connection manager are one object
 * whenever the provider hands out the same manager.
 */
package app.modules;

import app.connection.ConfigurationReader;
import mp.tunnel.NfcConnectionManager;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ConfigurationReaderModule implements Factory<ConfigurationReader> {
    private final AppModule module;
    private final Provider<NfcConnectionManager> nfcConnectionManager;

    private ConfigurationReaderModule(AppModule module, Provider<NfcConnectionManager> nfcConnectionManager) {
        this.module = module;
        this.nfcConnectionManager = nfcConnectionManager;
    }

    public static ConfigurationReaderModule provide(AppModule module, Provider<NfcConnectionManager> nfcConnectionManager) {
        return new ConfigurationReaderModule(module, nfcConnectionManager);
    }

    @Override
    public ConfigurationReader get() {
        return create(module, nfcConnectionManager.get());
    }

    public static ConfigurationReader create(AppModule module, NfcConnectionManager nfcConnectionManager) {
        // No adapter is built: NfcConnectionManager is itself a ConfigurationReader, which lets it
        // be returned as is.
        return nfcConnectionManager;
    }
}
