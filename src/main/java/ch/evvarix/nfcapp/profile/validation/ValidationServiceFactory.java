/*
 * Dagger factory that builds the ProfileValidator of this package from six providers. Two classes
 * share that simple name: the imported ch.evvarix.nfcapp.profile.ProfileValidator is one of the
 * inputs, while the type produced is always written fully qualified. The get method draws one
 * value from each provider and passes them to newInstance, so every call builds a new validator.
 * The create method only wraps the providers, and newInstance builds directly from ready values.
 */
package ch.evvarix.nfcapp.profile.validation;

import android.content.Context;

import ch.evvarix.nfcapp.model.ui.UiDataRegistry;
import ch.evvarix.nfcapp.profile.ProfileFileLoader;
import ch.evvarix.nfcapp.profile.ProfileValidator;

import javax.validation.ValidatorFactory;

import dagger.internal.Factory;
import dagger.internal.Provider;
import script.lint.JavascriptMetadata;

/**
 * This class can be used to create a fully-configured validation service.
 */
public final class ValidationServiceFactory implements Factory<ch.evvarix.nfcapp.profile.validation.ProfileValidator> {
  /**
   * Because of the import, this simple name means the profile package's ProfileValidator, which is
   * an input here and not the type produced.
   */
  private final Provider<ProfileValidator> profileProvider;
  private final Provider<ValidatorFactory> validatorFactoryProvider;
  private final Provider<Context> contextProvider;
  private final Provider<JavascriptMetadata> storageProvider;
  private final Provider<UiDataRegistry> uiConfigProvider;
  private final Provider<ProfileFileLoader> loaderProvider;

  public ValidationServiceFactory(
      Provider<ProfileValidator> profileProvider, 
      Provider<ValidatorFactory> validatorFactoryProvider, 
      Provider<Context> contextProvider, Provider<JavascriptMetadata> storageProvider,
      Provider<UiDataRegistry> uiConfigProvider, Provider<ProfileFileLoader> loaderProvider) {  
    this.profileProvider = profileProvider;
    this.validatorFactoryProvider = validatorFactoryProvider;
    this.contextProvider = contextProvider;
    this.storageProvider = storageProvider;
    this.uiConfigProvider = uiConfigProvider;
    this.loaderProvider = loaderProvider;
  }

  /**
   * Plain static wrapper around the constructor, and it caches nothing.
   */
  public static ValidationServiceFactory create(
      Provider<ProfileValidator> profileProvider, 
      Provider<ValidatorFactory> validatorFactoryProvider, 
      Provider<Context> contextProvider, Provider<JavascriptMetadata> storageProvider,
      Provider<UiDataRegistry> uiConfigProvider, Provider<ProfileFileLoader> loaderProvider) {
    return  new ValidationServiceFactory(profileProvider, validatorFactoryProvider, contextProvider, storageProvider, uiConfigProvider, loaderProvider);
  }

  /**
   * Lets a caller that already holds the six values skip the providers. The arguments follow the
   * constructor's order.
   */
  public static ch.evvarix.nfcapp.profile.validation.ProfileValidator newInstance(
      ProfileValidator profile, ValidatorFactory validatorFactory, 
      Context context, JavascriptMetadata javascriptMetadata, UiDataRegistry uiDataRegistry, 
      ProfileFileLoader loader) {
    return new ch.evvarix.nfcapp.profile.validation.ProfileValidator(profile, validatorFactory, context, javascriptMetadata, uiDataRegistry, loader);
  }

  @Override
  public ch.evvarix.nfcapp.profile.validation.ProfileValidator get() {
    // Queries each provider once per call, in constructor order. Whether the values are shared
    // between calls depends on the providers.
    return newInstance(profileProvider.get(), validatorFactoryProvider.get(), contextProvider.get(), storageProvider.get(), uiConfigProvider.get(), loaderProvider.get());
  }
}
