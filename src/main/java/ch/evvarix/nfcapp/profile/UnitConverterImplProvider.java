/*
 * Dagger factory for UnitConverterImpl. It stores providers for the unit resolver and the unit
 * translation source and resolves both only when get() is called.
 */
package ch.evvarix.nfcapp.profile;

import ch.evvarix.nfcapp.model.ui.UnitTranslationProvider;

public final class UnitConverterImplProvider implements dagger.internal.Factory<UnitConverterImpl> {
  private final dagger.internal.Provider<UnitResolver> resolverProvider;

  private final dagger.internal.Provider<UnitTranslationProvider> translationProvider;

  public UnitConverterImplProvider(dagger.internal.Provider<UnitResolver> resolverProvider,
      dagger.internal.Provider<UnitTranslationProvider> translationProvider) {
    this.resolverProvider = resolverProvider;
    this.translationProvider = translationProvider;
  }

  @Override
  public UnitConverterImpl get() {
    // Each call resolves both providers again and builds a fresh UnitConverterImpl, passing the
    // resolver first and the translation provider second, as its constructor expects.
    return createUnitConverterImpl(resolverProvider.get(), translationProvider.get());
  }

  public static UnitConverterImplProvider of(dagger.internal.Provider<UnitResolver> resolverProvider,
      dagger.internal.Provider<UnitTranslationProvider> translationProvider) {
    return new UnitConverterImplProvider(resolverProvider, translationProvider);
  }

  public static UnitConverterImpl createUnitConverterImpl(UnitResolver resolver,
      UnitTranslationProvider translationProvider) {
    return new UnitConverterImpl(resolver, translationProvider);
  }
}
