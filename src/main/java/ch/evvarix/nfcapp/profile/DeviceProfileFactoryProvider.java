/*
 * Dagger factory that produces a DeviceProfileFactory from eleven dependency providers. The
 * constructor and of() only store the providers, and nothing is resolved until get() is called.
 * get() asks each provider for its instance and passes the results to createDeviceProfileFactory
 * in the fixed order that the DeviceProfileFactory constructor expects. The static create method
 * does the same construction from objects that are already resolved.
 */
package ch.evvarix.nfcapp.profile;

import android.content.Context;

import ch.evvarix.nfcapp.profile.validation.ProfileValidator;
import ch.ergon.android.util.saf.SafTools;

public final class DeviceProfileFactoryProvider implements dagger.internal.Factory<DeviceProfileFactory> {
  /**
   * There is one provider per constructor argument of DeviceProfileFactory; the order of the
   * fields matches the get() call and must stay in step with it.
   */
  private final dagger.internal.Provider<Context> contextProvider;

  private final dagger.internal.Provider<UiProfileReader> uiProfileReaderProvider;

  private final dagger.internal.Provider<ProfileValidator> validatorProvider;

  private final dagger.internal.Provider<DeviceProfileReader> deviceProfileReaderProvider;

  private final dagger.internal.Provider<ProfileResource> profileResourceProvider;

  private final dagger.internal.Provider<ProfileModificationTracker> modificationTrackerProvider;

  private final dagger.internal.Provider<ProfileDescriptorSource> descriptorSourceProvider;

  private final dagger.internal.Provider<SafTools> safToolsProvider;

  private final dagger.internal.Provider<UiProfileRegistry> uiProfileRegistryProvider;

  private final dagger.internal.Provider<ProfileFileLoader> fileLoaderProvider;

  private final dagger.internal.Provider<ImportScanner> importScannerProvider;

  /**
   * Only stores references; no provider is called here, so none of the dependencies exist yet.
   */
  public DeviceProfileFactoryProvider(dagger.internal.Provider<Context> contextProvider,
      dagger.internal.Provider<UiProfileReader> uiProfileReaderProvider,
      dagger.internal.Provider<ProfileValidator> validatorProvider,
      dagger.internal.Provider<DeviceProfileReader> deviceProfileReaderProvider,
      dagger.internal.Provider<ProfileResource> profileResourceProvider,
      dagger.internal.Provider<ProfileModificationTracker> modificationTrackerProvider,
      dagger.internal.Provider<ProfileDescriptorSource> descriptorSourceProvider,
      dagger.internal.Provider<SafTools> safToolsProvider,
      dagger.internal.Provider<UiProfileRegistry> uiProfileRegistryProvider,
      dagger.internal.Provider<ProfileFileLoader> fileLoaderProvider,
      dagger.internal.Provider<ImportScanner> importScannerProvider) {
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
    // Each call resolves every provider again and builds a fresh DeviceProfileFactory. Whether a
    // dependency is shared between calls depends on that dependency's own provider, not on this
    // class.
    return createDeviceProfileFactory(contextProvider.get(), uiProfileReaderProvider.get(), validatorProvider.get(), deviceProfileReaderProvider.get(), profileResourceProvider.get(), modificationTrackerProvider.get(), descriptorSourceProvider.get(), safToolsProvider.get(), uiProfileRegistryProvider.get(), fileLoaderProvider.get(), importScannerProvider.get());
  }

  /**
   * Static shorthand for the constructor, taking the arguments in the same order.
   */
  public static DeviceProfileFactoryProvider of(dagger.internal.Provider<Context> contextProvider,
      dagger.internal.Provider<UiProfileReader> uiProfileReaderProvider,
      dagger.internal.Provider<ProfileValidator> validatorProvider,
      dagger.internal.Provider<DeviceProfileReader> deviceProfileReaderProvider,
      dagger.internal.Provider<ProfileResource> profileResourceProvider,
      dagger.internal.Provider<ProfileModificationTracker> modificationTrackerProvider,
      dagger.internal.Provider<ProfileDescriptorSource> descriptorSourceProvider,
      dagger.internal.Provider<SafTools> safToolsProvider,
      dagger.internal.Provider<UiProfileRegistry> uiProfileRegistryProvider,
      dagger.internal.Provider<ProfileFileLoader> fileLoaderProvider,
      dagger.internal.Provider<ImportScanner> importScannerProvider) {
    return new DeviceProfileFactoryProvider(contextProvider, uiProfileReaderProvider, validatorProvider, deviceProfileReaderProvider, profileResourceProvider, modificationTrackerProvider, descriptorSourceProvider, safToolsProvider, uiProfileRegistryProvider, fileLoaderProvider, importScannerProvider);
  }

  /**
   * Builds the factory directly from concrete objects, without providers; get() delegates to this
   * method.
   */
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
