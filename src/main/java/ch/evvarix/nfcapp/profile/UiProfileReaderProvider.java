/*
 * Dagger factory for UiProfileReader. It stores providers for the YAML mapper, the profile file
 * loader, the import scanner and the UI data registry, and resolves them only when get() is
 * called. get() then passes the resolved objects to createUiProfileReader, which builds a new
 * reader each time.
 */
package ch.evvarix.nfcapp.profile;

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import ch.evvarix.nfcapp.model.ui.UiDataRegistry;

public final class UiProfileReaderProvider implements dagger.internal.Factory<UiProfileReader> {
  private final dagger.internal.Provider<YAMLMapper> mapperProvider;

  private final dagger.internal.Provider<ProfileFileLoader> fileLoaderProvider;

  private final dagger.internal.Provider<ImportScanner> importScannerProvider;

  private final dagger.internal.Provider<UiDataRegistry> uiDataRegistryProvider;

  public UiProfileReaderProvider(dagger.internal.Provider<YAMLMapper> mapperProvider,
      dagger.internal.Provider<ProfileFileLoader> fileLoaderProvider,
      dagger.internal.Provider<ImportScanner> importScannerProvider,
      dagger.internal.Provider<UiDataRegistry> uiDataRegistryProvider) {
    this.mapperProvider = mapperProvider;
    this.fileLoaderProvider = fileLoaderProvider;
    this.importScannerProvider = importScannerProvider;
    this.uiDataRegistryProvider = uiDataRegistryProvider;
  }

  @Override
  public UiProfileReader get() {
    // The arguments are positional and follow the UiProfileReader constructor's order. Whether the
    // mapper or the registry is shared between calls depends on their own providers, not on this
    // class.
    return createUiProfileReader(mapperProvider.get(), fileLoaderProvider.get(), importScannerProvider.get(), uiDataRegistryProvider.get());
  }

  public static UiProfileReaderProvider of(dagger.internal.Provider<YAMLMapper> mapperProvider,
      dagger.internal.Provider<ProfileFileLoader> fileLoaderProvider,
      dagger.internal.Provider<ImportScanner> importScannerProvider,
      dagger.internal.Provider<UiDataRegistry> uiDataRegistryProvider) {
    return new UiProfileReaderProvider(mapperProvider, fileLoaderProvider, importScannerProvider, uiDataRegistryProvider);
  }

  public static UiProfileReader createUiProfileReader(YAMLMapper mapper,
      ProfileFileLoader profileFileLoader, ImportScanner importScanner,
      UiDataRegistry uiDataRegistry) {
    return new UiProfileReader(mapper, profileFileLoader, importScanner, uiDataRegistry);
  }
}
