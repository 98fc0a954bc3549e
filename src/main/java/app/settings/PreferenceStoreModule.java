/*
 * Supplies the PreferenceStore from the SharedPreferences and the DeviceProfileFactory provider.
 * get() resolves the SharedPreferences at once but passes the factory's provider on unresolved,
 * and create builds a new store from the two.
 */
package app.settings;

import android.content.SharedPreferences;
import ch.evvarix.nfcapp.profile.DeviceProfileFactory;
import ch.evvarix.nfcapp.profile.ProfileDescriptorSource;
import java.time.Clock;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PreferenceStoreModule implements Factory<PreferenceStore> {
    private final Provider<SharedPreferences> sharedPreferences;
    private final Provider<Clock> clock;
    private final Provider<ProfileDescriptorSource> profileDescriptorSource;
    private final Provider<DeviceProfileFactory> deviceProfileFactory;

    private PreferenceStoreModule(Provider<SharedPreferences> sharedPreferences, Provider<Clock> clock, Provider<ProfileDescriptorSource> profileDescriptorSource, Provider<DeviceProfileFactory> deviceProfileFactory) {
        this.sharedPreferences = sharedPreferences;
        this.clock = clock;
        this.profileDescriptorSource = profileDescriptorSource;
        this.deviceProfileFactory = deviceProfileFactory;
    }

    public static PreferenceStoreModule provide(Provider<SharedPreferences> sharedPreferences, Provider<Clock> clock, Provider<ProfileDescriptorSource> profileDescriptorSource, Provider<DeviceProfileFactory> deviceProfileFactory) {
        return new PreferenceStoreModule(sharedPreferences, clock, profileDescriptorSource, deviceProfileFactory);
    }

    @Override
    public PreferenceStore get() {
        // The provider is passed instead of its value, so PreferenceStore asks for a
        // DeviceProfileFactory only when its profiles are read, and asks again on each read.
        // Building a store therefore never builds the factory.
        return create(sharedPreferences.get(), deviceProfileFactory);
    }

    public static PreferenceStore create(SharedPreferences sharedPreferences, Provider<DeviceProfileFactory> deviceProfileFactory) {
        return new PreferenceStore(sharedPreferences, deviceProfileFactory);
    }
}
