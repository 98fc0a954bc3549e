/*
 * Dagger factory that builds an MpDeviceAccessor from providers of a DeviceConnection, an
 * MpCommunicator, an MpTunnelHelper and the connection settings. The constructor and create only
 * store the providers. get resolves all four on every call and passes them to newInstance, so each
 * call yields a new accessor; newInstance can also be used directly with dependencies already in
 * hand.
 */
package mp.tunnel;

import app.connection.ConnectionSettings;
import app.tunnel.MpTunnelHelper;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TagSessionProvider implements Factory<MpDeviceAccessor> {
  private final Provider<DeviceConnection> tagProvider;

  private final Provider<MpCommunicator> configProvider;

  private final Provider<MpTunnelHelper> analyticsProvider;

  private final Provider<ConnectionSettings> cacheProvider;

  public TagSessionProvider(Provider<DeviceConnection> tagProvider,
      Provider<MpCommunicator> configProvider, Provider<MpTunnelHelper> analyticsProvider,
      Provider<ConnectionSettings> cacheProvider) {
    this.tagProvider = tagProvider;
    this.configProvider = configProvider;
    this.analyticsProvider = analyticsProvider;
    this.cacheProvider = cacheProvider;
  }

  @Override
  public MpDeviceAccessor get() {
    // Providers are resolved in field order, which matches the parameter order of newInstance and
    // of the MpDeviceAccessor constructor.
    return newInstance(tagProvider.get(), configProvider.get(), analyticsProvider.get(), cacheProvider.get());
  }

  public static TagSessionProvider create(Provider<DeviceConnection> tagProvider,
      Provider<MpCommunicator> configProvider, Provider<MpTunnelHelper> analyticsProvider,
      Provider<ConnectionSettings> cacheProvider) {
    return new TagSessionProvider(tagProvider, configProvider, analyticsProvider, cacheProvider);
  }

  public static MpDeviceAccessor newInstance(DeviceConnection tag, MpCommunicator config,
      MpTunnelHelper analytics, ConnectionSettings cache) {
    return new MpDeviceAccessor(tag, config, analytics, cache);
  }
}
