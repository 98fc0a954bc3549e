/*
 * Dagger factory for CacheFactory. get pulls a DeviceConnection and an MpCommunicator from their
 * providers and passes both through create to the CacheFactory constructor, so every call builds a
 * new CacheFactory.
 */
package app.cache;

import mp.tunnel.DeviceConnection;
import mp.tunnel.MpCommunicator;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CacheFactoryModule implements Factory<CacheFactory> {
    private final Provider<DeviceConnection> deviceConnection;
    private final Provider<MpCommunicator> mpCommunicator;

    private CacheFactoryModule(Provider<DeviceConnection> deviceConnection, Provider<MpCommunicator> mpCommunicator) {
        this.deviceConnection = deviceConnection;
        this.mpCommunicator = mpCommunicator;
    }

    public static CacheFactoryModule provide(Provider<DeviceConnection> deviceConnection, Provider<MpCommunicator> mpCommunicator) {
        return new CacheFactoryModule(deviceConnection, mpCommunicator);
    }

    @Override
    public CacheFactory get() {
        return create(deviceConnection.get(), mpCommunicator.get());
    }

    /**
     * Builds a CacheFactory from ready instances, without going through the providers.
     */
    public static CacheFactory create(DeviceConnection deviceConnection, MpCommunicator mpCommunicator) {
        return new CacheFactory(deviceConnection, mpCommunicator);
    }
}
