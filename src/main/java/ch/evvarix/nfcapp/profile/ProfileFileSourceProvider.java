/*
 * Dagger factory for ProfileFileSource. It stores providers for the Android context, the profile
 * resource and the storage access helper, and asks all three for their instances only when get()
 * is called.
 */
package ch.evvarix.nfcapp.profile;

import android.content.Context;

import ch.ergon.android.util.saf.SafTools;

public final class ProfileFileSourceProvider implements dagger.internal.Factory<ProfileFileSource> {
  private final dagger.internal.Provider<Context> contextProvider;

  private final dagger.internal.Provider<ProfileResource> profileResourceProvider;

  private final dagger.internal.Provider<SafTools> safToolsProvider;

  public ProfileFileSourceProvider(dagger.internal.Provider<Context> contextProvider,
      dagger.internal.Provider<ProfileResource> profileResourceProvider,
      dagger.internal.Provider<SafTools> safToolsProvider) {
    this.contextProvider = contextProvider;
    this.profileResourceProvider = profileResourceProvider;
    this.safToolsProvider = safToolsProvider;
  }

  @Override
  public ProfileFileSource get() {
    // Every call resolves the three providers again and builds a new ProfileFileSource; the
    // arguments keep the same order as the ProfileFileSource constructor.
    return createProfileFileSource(contextProvider.get(), profileResourceProvider.get(), safToolsProvider.get());
  }

  public static ProfileFileSourceProvider of(dagger.internal.Provider<Context> contextProvider,
      dagger.internal.Provider<ProfileResource> profileResourceProvider,
      dagger.internal.Provider<SafTools> safToolsProvider) {
    return new ProfileFileSourceProvider(contextProvider, profileResourceProvider, safToolsProvider);
  }

  public static ProfileFileSource createProfileFileSource(Context context, ProfileResource profileResource,
      SafTools safTools) {
    return new ProfileFileSource(context, profileResource, safTools);
  }
}
