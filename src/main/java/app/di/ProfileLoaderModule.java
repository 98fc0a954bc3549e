/*
 * Dagger factory for ProfileLoader. Each get constructs a new loader with its no-argument
 * constructor, and create needs nothing from the module or from other bindings.
 */
package app.di;

import ch.evvarix.nfcapp.profile.ProfileLoader;
import dagger.internal.Factory;

public final class ProfileLoaderModule implements Factory<ProfileLoader> {
    private final DisplayModule module;

    private ProfileLoaderModule(DisplayModule module) {
        this.module = module;
    }

    public static ProfileLoaderModule provide(DisplayModule module) {
        return new ProfileLoaderModule(module);
    }

    @Override
    public ProfileLoader get() {
        return create(module);
    }

    public static ProfileLoader create(DisplayModule module) {
        return new ProfileLoader();
    }
}
