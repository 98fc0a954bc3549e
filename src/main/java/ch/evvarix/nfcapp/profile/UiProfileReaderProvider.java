package ch.evvarix.nfcapp.profile;

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import ch.evvarix.nfcapp.model.ui.UiDataRegistry;

public final class UiProfileReaderProvider implements di.InstanceFactory<UiProfileReader> {
  private final di.InstanceProvider<YAMLMapper> mapperProvider;

  private final di.InstanceProvider<ProfileFileLoader> fileLoaderProvider;

  private final di.InstanceProvider<ImportScanner> importScannerProvider;

  private final di.InstanceProvider<UiDataRegistry> uiDataRegistryProvider;

  public UiProfileReaderProvider(di.InstanceProvider<YAMLMapper> mapperProvider,
      di.InstanceProvider<ProfileFileLoader> fileLoaderProvider,
      di.InstanceProvider<ImportScanner> importScannerProvider,
      di.InstanceProvider<UiDataRegistry> uiDataRegistryProvider) {
    this.mapperProvider = mapperProvider;
    this.fileLoaderProvider = fileLoaderProvider;
    this.importScannerProvider = importScannerProvider;
    this.uiDataRegistryProvider = uiDataRegistryProvider;
  }

  @Override
  public UiProfileReader get() {
    return createUiProfileReader(mapperProvider.get(), fileLoaderProvider.get(), importScannerProvider.get(), uiDataRegistryProvider.get());
  }

  public static UiProfileReaderProvider of(di.InstanceProvider<YAMLMapper> mapperProvider,
      di.InstanceProvider<ProfileFileLoader> fileLoaderProvider,
      di.InstanceProvider<ImportScanner> importScannerProvider,
      di.InstanceProvider<UiDataRegistry> uiDataRegistryProvider) {
    return new UiProfileReaderProvider(mapperProvider, fileLoaderProvider, importScannerProvider, uiDataRegistryProvider);
  }

  public static UiProfileReader createUiProfileReader(YAMLMapper mapper,
      ProfileFileLoader profileFileLoader, ImportScanner importScanner,
      UiDataRegistry uiDataRegistry) {
    return new UiProfileReader(mapper, profileFileLoader, importScanner, uiDataRegistry);
  }
}
