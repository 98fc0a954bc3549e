/*
 * Dagger factory that constructs a UnitTranslationProvider from an Android Context resolved
 * through the provider at get() time.
 */
package ch.evvarix.nfcapp.model.ui;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileStoreFactory implements Factory<UnitTranslationProvider> {
  private final Provider<Context> contextProvider;

  public ProfileStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  public static ProfileStoreFactory create(Provider<Context> contextProvider) {
    return new ProfileStoreFactory(contextProvider);
  }

  /**
   * Static entry for callers that already hold a Context.
   */
  public static UnitTranslationProvider newInstance(Context context) {
    return new UnitTranslationProvider(context);
  }

  @Override
  public UnitTranslationProvider get() {
    // Each call yields a new UnitTranslationProvider; reuse depends on how the injecting component
    // scopes this binding.
    return newInstance(contextProvider.get());
  }
}
