/*
 * Supplies a ConfigurationFactory built from a Context and the DeviceProfileFactory. Unlike the
 * PreferenceStore factory, get() resolves the DeviceProfileFactory provider right away, so the
 * profile factory is obtained as soon as a ConfigurationFactory is asked for. create then builds a
 * new ConfigurationFactory from both on every call.
 */
package app.setup;

import android.content.Context;
import ch.evvarix.nfcapp.model.config.ConfigurationFactory;
import ch.evvarix.nfcapp.profile.DeviceProfileFactory;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ConfigurationFactoryModule implements Factory<ConfigurationFactory> {
    private final Provider<Context> context;
    private final Provider<DeviceProfileFactory> deviceProfileFactory;

    private ConfigurationFactoryModule(Provider<Context> context, Provider<DeviceProfileFactory> deviceProfileFactory) {
        this.context = context;
        this.deviceProfileFactory = deviceProfileFactory;
    }

    public static ConfigurationFactoryModule provide(Provider<Context> context, Provider<DeviceProfileFactory> deviceProfileFactory) {
        return new ConfigurationFactoryModule(context, deviceProfileFactory);
    }

    @Override
    public ConfigurationFactory get() {
        return create(context.get(), deviceProfileFactory.get());
    }

    public static ConfigurationFactory create(Context context, DeviceProfileFactory deviceProfileFactory) {
        return new ConfigurationFactory(context, deviceProfileFactory);
    }
}
