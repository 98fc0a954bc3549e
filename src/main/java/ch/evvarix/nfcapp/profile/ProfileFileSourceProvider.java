package ch.evvarix.nfcapp.profile;

import android.content.Context;

import ch.ergon.android.util.saf.SafTools;

public final class ProfileFileSourceProvider implements di.InstanceFactory<ProfileFileSource> {
  private final di.InstanceProvider<Context> contextProvider;

  private final di.InstanceProvider<ProfileResource> profileResourceProvider;

  private final di.InstanceProvider<SafTools> safToolsProvider;

  public ProfileFileSourceProvider(di.InstanceProvider<Context> contextProvider,
      di.InstanceProvider<ProfileResource> profileResourceProvider,
      di.InstanceProvider<SafTools> safToolsProvider) {
    this.contextProvider = contextProvider;
    this.profileResourceProvider = profileResourceProvider;
    this.safToolsProvider = safToolsProvider;
  }

  @Override
  public ProfileFileSource get() {
    return createProfileFileSource(contextProvider.get(), profileResourceProvider.get(), safToolsProvider.get());
  }

  public static ProfileFileSourceProvider of(di.InstanceProvider<Context> contextProvider,
      di.InstanceProvider<ProfileResource> profileResourceProvider,
      di.InstanceProvider<SafTools> safToolsProvider) {
    return new ProfileFileSourceProvider(contextProvider, profileResourceProvider, safToolsProvider);
  }

  public static ProfileFileSource createProfileFileSource(Context context, ProfileResource profileResource,
      SafTools safTools) {
    return new ProfileFileSource(context, profileResource, safTools);
  }
}
