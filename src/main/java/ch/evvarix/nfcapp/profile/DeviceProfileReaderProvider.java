package ch.evvarix.nfcapp.profile;

public final class DeviceProfileReaderProvider implements di.InstanceFactory<DeviceProfileReader> {
  private final di.InstanceProvider<DeviceProfileParser> parserProvider;

  public DeviceProfileReaderProvider(di.InstanceProvider<DeviceProfileParser> parserProvider) {
    this.parserProvider = parserProvider;
  }

  @Override
  public DeviceProfileReader get() {
    return createDeviceProfileReader(parserProvider.get());
  }

  public static DeviceProfileReaderProvider of(di.InstanceProvider<DeviceProfileParser> parserProvider) {
    return new DeviceProfileReaderProvider(parserProvider);
  }

  public static DeviceProfileReader createDeviceProfileReader(DeviceProfileParser parser) {
    return new DeviceProfileReader(parser);
  }
}
