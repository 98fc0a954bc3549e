package ch.evvarix.nfcapp.profile;

public final class DeviceProfileParserProvider implements di.InstanceFactory<DeviceProfileParser> {
  private final di.InstanceProvider<ProfileLoader> loaderProvider;

  public DeviceProfileParserProvider(di.InstanceProvider<ProfileLoader> loaderProvider) {
    this.loaderProvider = loaderProvider;
  }

  @Override
  public DeviceProfileParser get() {
    return createDeviceProfileParser(loaderProvider.get());
  }

  public static DeviceProfileParserProvider of(di.InstanceProvider<ProfileLoader> loaderProvider) {
    return new DeviceProfileParserProvider(loaderProvider);
  }

  public static DeviceProfileParser createDeviceProfileParser(ProfileLoader profileLoader) {
    return new DeviceProfileParser(profileLoader);
  }
}
