/*
 * Dagger factory that resolves the DeviceProfileParser provider on each get() and builds a new
 * DeviceProfileReader around it; of() and createDeviceProfileReader do the same from a provider or
 * from a ready parser.
 */
package ch.evvarix.nfcapp.profile;

public final class DeviceProfileReaderProvider implements dagger.internal.Factory<DeviceProfileReader> {
  private final dagger.internal.Provider<DeviceProfileParser> parserProvider;

  public DeviceProfileReaderProvider(dagger.internal.Provider<DeviceProfileParser> parserProvider) {
    this.parserProvider = parserProvider;
  }

  @Override
  public DeviceProfileReader get() {
    return createDeviceProfileReader(parserProvider.get());
  }

  public static DeviceProfileReaderProvider of(dagger.internal.Provider<DeviceProfileParser> parserProvider) {
    return new DeviceProfileReaderProvider(parserProvider);
  }

  public static DeviceProfileReader createDeviceProfileReader(DeviceProfileParser parser) {
    return new DeviceProfileReader(parser);
  }
}
