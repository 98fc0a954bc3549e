package ch.evvarix.nfcapp.profile;

public final class ImportScannerProvider implements di.InstanceFactory<ImportScanner> {
  private final di.InstanceProvider<ProfileFileLoader> provider;

  public ImportScannerProvider(di.InstanceProvider<ProfileFileLoader> provider) {
    this.provider = provider;
  }

  @Override
  public ImportScanner get() {
    return createImportScanner(provider.get());
  }

  public static ImportScannerProvider of(di.InstanceProvider<ProfileFileLoader> provider) {
    return new ImportScannerProvider(provider);
  }

  public static ImportScanner createImportScanner(ProfileFileLoader profileFileLoader) {
    return new ImportScanner(profileFileLoader);
  }
}
