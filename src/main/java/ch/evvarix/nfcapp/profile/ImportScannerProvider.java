/*
 * Dagger factory that resolves the ProfileFileLoader provider on each get() and builds a new
 * ImportScanner from it; of() and createImportScanner do the same from a provider or a ready
 * loader.
 */
package ch.evvarix.nfcapp.profile;

public final class ImportScannerProvider implements dagger.internal.Factory<ImportScanner> {
  private final dagger.internal.Provider<ProfileFileLoader> provider;

  public ImportScannerProvider(dagger.internal.Provider<ProfileFileLoader> provider) {
    this.provider = provider;
  }

  @Override
  public ImportScanner get() {
    return createImportScanner(provider.get());
  }

  public static ImportScannerProvider of(dagger.internal.Provider<ProfileFileLoader> provider) {
    return new ImportScannerProvider(provider);
  }

  public static ImportScanner createImportScanner(ProfileFileLoader profileFileLoader) {
    return new ImportScanner(profileFileLoader);
  }
}
