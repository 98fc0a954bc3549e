package ch.evvarix.nfcapp.profile;

import ch.evvarix.nfcapp.model.ui.UnitTranslationProvider;

public final class UnitConverterImplProvider implements di.InstanceFactory<UnitConverterImpl> {
  private final di.InstanceProvider<UnitResolver> resolverProvider;

  private final di.InstanceProvider<UnitTranslationProvider> translationProvider;

  public UnitConverterImplProvider(di.InstanceProvider<UnitResolver> resolverProvider,
      di.InstanceProvider<UnitTranslationProvider> translationProvider) {
    this.resolverProvider = resolverProvider;
    this.translationProvider = translationProvider;
  }

  @Override
  public UnitConverterImpl get() {
    return createUnitConverterImpl(resolverProvider.get(), translationProvider.get());
  }

  public static UnitConverterImplProvider of(di.InstanceProvider<UnitResolver> resolverProvider,
      di.InstanceProvider<UnitTranslationProvider> translationProvider) {
    return new UnitConverterImplProvider(resolverProvider, translationProvider);
  }

  public static UnitConverterImpl createUnitConverterImpl(UnitResolver resolver,
      UnitTranslationProvider translationProvider) {
    return new UnitConverterImpl(resolver, translationProvider);
  }
}
