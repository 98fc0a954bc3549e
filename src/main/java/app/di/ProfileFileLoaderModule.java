/*
 * Provides the ProfileFileLoader by returning the ProfileFileSource from its provider. The source
 * serves as the loader, so both types resolve to the object the source provider yields. get
 * fetches the source on every call, and create hands it back under the loader type without
 * wrapping it.
 */
package app.di;

import ch.evvarix.nfcapp.profile.ProfileFileLoader;
import ch.evvarix.nfcapp.profile.ProfileFileSource;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileFileLoaderModule implements Factory<ProfileFileLoader> {
    private final DisplayModule module;
    private final Provider<ProfileFileSource> profileFileSource;

    private ProfileFileLoaderModule(DisplayModule module, Provider<ProfileFileSource> profileFileSource) {
        this.module = module;
        this.profileFileSource = profileFileSource;
    }

    public static ProfileFileLoaderModule provide(DisplayModule module, Provider<ProfileFileSource> profileFileSource) {
        return new ProfileFileLoaderModule(module, profileFileSource);
    }

    @Override
    public ProfileFileLoader get() {
        return create(module, profileFileSource.get());
    }

    public static ProfileFileLoader create(DisplayModule module, ProfileFileSource profileFileSource) {
        return profileFileSource;
    }
}
