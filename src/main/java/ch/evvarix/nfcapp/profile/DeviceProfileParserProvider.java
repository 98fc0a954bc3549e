/*
 * Dagger factory that resolves the ProfileLoader provider on each get() and builds a new
 * DeviceProfileParser from it; of() and createDeviceProfileParser do the same from a provider or
 * from a ready loader.
 */
package ch.evvarix.nfcapp.profile;

public final class DeviceProfileParserProvider implements dagger.internal.Factory<DeviceProfileParser> {
  private final dagger.internal.Provider<ProfileLoader> loaderProvider;

  public DeviceProfileParserProvider(dagger.internal.Provider<ProfileLoader> loaderProvider) {
    this.loaderProvider = loaderProvider;
  }

  @Override
  public DeviceProfileParser get() {
    return createDeviceProfileParser(loaderProvider.get());
  }

  public static DeviceProfileParserProvider of(dagger.internal.Provider<ProfileLoader> loaderProvider) {
    return new DeviceProfileParserProvider(loaderProvider);
  }

  public static DeviceProfileParser createDeviceProfileParser(ProfileLoader profileLoader) {
    return new DeviceProfileParser(profileLoader);
  }
}
