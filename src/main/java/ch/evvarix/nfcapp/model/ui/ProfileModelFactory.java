/*
 * Dagger factory that builds a UiDataRegistry, resolving its UnitTranslationProvider from the
 * injected provider only when get() is called.
 */
package ch.evvarix.nfcapp.model.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileModelFactory implements Factory<UiDataRegistry> {
  private final Provider<UnitTranslationProvider> unitTranslationProvider;

  public ProfileModelFactory(Provider<UnitTranslationProvider> unitTranslationProvider) {
    this.unitTranslationProvider = unitTranslationProvider;
  }

  public static ProfileModelFactory create(Provider<UnitTranslationProvider> unitTranslationProvider) {
    return new ProfileModelFactory(unitTranslationProvider);
  }

  /**
   * Lets callers build directly from an instance they already hold; get() goes through the same
   * method, so both paths construct the registry identically.
   */
  public static UiDataRegistry newInstance(UnitTranslationProvider unitTranslationProvider) {
    return new UiDataRegistry(unitTranslationProvider);
  }

  @Override
  public UiDataRegistry get() {
    // A new registry is created on every call, never cached here.
    return newInstance(unitTranslationProvider.get());
  }
}
