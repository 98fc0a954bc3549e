/*
 * Dagger factory that builds a DeviceConfigAccessor from providers of a DeviceConnection, a
 * ConfigurationFactory and a DeviceAccessor. The constructor and create only store the providers.
 * Each get call resolves all three and passes them to newInstance, so this factory caches nothing
 * and returns a new accessor every time.
 */
package mp.tunnel;

import app.connection.DeviceAccessor;
import ch.evvarix.nfcapp.model.config.ConfigurationFactory;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ConnectionProviderFactory implements Factory<DeviceConfigAccessor> {
  private final Provider<DeviceConnection> mpTunnelHelperProvider;

  private final Provider<ConfigurationFactory> configFactoryProvider;

  private final Provider<DeviceAccessor> mpTunnelReaderWriterProvider;

  public ConnectionProviderFactory(Provider<DeviceConnection> mpTunnelHelperProvider,
      Provider<ConfigurationFactory> configFactoryProvider,
      Provider<DeviceAccessor> mpTunnelReaderWriterProvider) {
    this.mpTunnelHelperProvider = mpTunnelHelperProvider;
    this.configFactoryProvider = configFactoryProvider;
    this.mpTunnelReaderWriterProvider = mpTunnelReaderWriterProvider;
  }

  @Override
  public DeviceConfigAccessor get() {
    // The providers are queried in constructor-argument order on every call; any sharing of
    // instances comes from the providers themselves.
    return newInstance(mpTunnelHelperProvider.get(), configFactoryProvider.get(), mpTunnelReaderWriterProvider.get());
  }

  public static ConnectionProviderFactory create(
      Provider<DeviceConnection> mpTunnelHelperProvider,
      Provider<ConfigurationFactory> configFactoryProvider,
      Provider<DeviceAccessor> mpTunnelReaderWriterProvider) {
    return new ConnectionProviderFactory(mpTunnelHelperProvider, configFactoryProvider, mpTunnelReaderWriterProvider);
  }

  /**
   * Lets callers that already hold the three dependencies build the accessor without going through
   * providers.
   */
  public static DeviceConfigAccessor newInstance(DeviceConnection mpTunnelHelper,
      ConfigurationFactory configFactory, DeviceAccessor mpTunnelReaderWriter) {
    return new DeviceConfigAccessor(mpTunnelHelper, configFactory, mpTunnelReaderWriter);
  }
}
