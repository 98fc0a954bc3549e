package ch.evvarix.nfcapp.profile;

import android.content.Context;

import ch.evvarix.nfcapp.profile.validation.ProfileValidator;
import ch.ergon.android.util.saf.SafTools;

public final class DeviceProfileFactoryProvider implements di.InstanceFactory<DeviceProfileFactory> {
  private final di.InstanceProvider<Context> contextProvider;

  private final di.InstanceProvider<UiProfileReader> uiProfileReaderProvider;

  private final di.InstanceProvider<ProfileValidator> validatorProvider;

  private final di.InstanceProvider<DeviceProfileReader> deviceProfileReaderProvider;

  private final di.InstanceProvider<ProfileResource> profileResourceProvider;

  private final di.InstanceProvider<ProfileModificationTracker> modificationTrackerProvider;

  private final di.InstanceProvider<ProfileDescriptorSource> descriptorSourceProvider;

  private final di.InstanceProvider<SafTools> safToolsProvider;

  private final di.InstanceProvider<UiProfileRegistry> uiProfileRegistryProvider;

  private final di.InstanceProvider<ProfileFileLoader> fileLoaderProvider;

  private final di.InstanceProvider<ImportScanner> importScannerProvider;

  public DeviceProfileFactoryProvider(di.InstanceProvider<Context> contextProvider,
      di.InstanceProvider<UiProfileReader> uiProfileReaderProvider,
      di.InstanceProvider<ProfileValidator> validatorProvider,
      di.InstanceProvider<DeviceProfileReader> deviceProfileReaderProvider,
      di.InstanceProvider<ProfileResource> profileResourceProvider,
      di.InstanceProvider<ProfileModificationTracker> modificationTrackerProvider,
      di.InstanceProvider<ProfileDescriptorSource> descriptorSourceProvider,
      di.InstanceProvider<SafTools> safToolsProvider,
      di.InstanceProvider<UiProfileRegistry> uiProfileRegistryProvider,
      di.InstanceProvider<ProfileFileLoader> fileLoaderProvider,
      di.InstanceProvider<ImportScanner> importScannerProvider) {
    this.contextProvider = contextProvider;
    this.uiProfileReaderProvider = uiProfileReaderProvider;
    this.validatorProvider = validatorProvider;
    this.deviceProfileReaderProvider = deviceProfileReaderProvider;
    this.profileResourceProvider = profileResourceProvider;
    this.modificationTrackerProvider = modificationTrackerProvider;
    this.descriptorSourceProvider = descriptorSourceProvider;
    this.safToolsProvider = safToolsProvider;
    this.uiProfileRegistryProvider = uiProfileRegistryProvider;
    this.fileLoaderProvider = fileLoaderProvider;
    this.importScannerProvider = importScannerProvider;
  }

  @Override
  public DeviceProfileFactory get() {
    return createDeviceProfileFactory(contextProvider.get(), uiProfileReaderProvider.get(), validatorProvider.get(), deviceProfileReaderProvider.get(), profileResourceProvider.get(), modificationTrackerProvider.get(), descriptorSourceProvider.get(), safToolsProvider.get(), uiProfileRegistryProvider.get(), fileLoaderProvider.get(), importScannerProvider.get());
  }

  public static DeviceProfileFactoryProvider of(di.InstanceProvider<Context> contextProvider,
      di.InstanceProvider<UiProfileReader> uiProfileReaderProvider,
      di.InstanceProvider<ProfileValidator> validatorProvider,
      di.InstanceProvider<DeviceProfileReader> deviceProfileReaderProvider,
      di.InstanceProvider<ProfileResource> profileResourceProvider,
      di.InstanceProvider<ProfileModificationTracker> modificationTrackerProvider,
      di.InstanceProvider<ProfileDescriptorSource> descriptorSourceProvider,
      di.InstanceProvider<SafTools> safToolsProvider,
      di.InstanceProvider<UiProfileRegistry> uiProfileRegistryProvider,
      di.InstanceProvider<ProfileFileLoader> fileLoaderProvider,
      di.InstanceProvider<ImportScanner> importScannerProvider) {
    return new DeviceProfileFactoryProvider(contextProvider, uiProfileReaderProvider, validatorProvider, deviceProfileReaderProvider, profileResourceProvider, modificationTrackerProvider, descriptorSourceProvider, safToolsProvider, uiProfileRegistryProvider, fileLoaderProvider, importScannerProvider);
  }

  public static DeviceProfileFactory createDeviceProfileFactory(Context context,
      UiProfileReader uiProfileReader, ProfileValidator validator,
      DeviceProfileReader deviceProfileReader, ProfileResource profileResource,
      ProfileModificationTracker modificationTracker,
      ProfileDescriptorSource descriptorSource, SafTools safTools,
      UiProfileRegistry uiProfileRegistry, ProfileFileLoader profileFileLoader,
      ImportScanner importScanner) {
    return new DeviceProfileFactory(context, uiProfileReader, validator, deviceProfileReader, profileResource, modificationTracker, descriptorSource, safTools, uiProfileRegistry, profileFileLoader, importScanner);
  }
}
