/*
 * Provides the source of profile descriptors as a new BuiltInProfileDescriptorSource on each get.
 * Code that depends on ProfileDescriptorSource receives this built-in implementation, and only
 * create decides which implementation that is.
 */
package app.di;

import ch.evvarix.nfcapp.profile.BuiltInProfileDescriptorSource;
import ch.evvarix.nfcapp.profile.ProfileDescriptorSource;
import dagger.internal.Factory;

public final class ProfileDescriptorModule implements Factory<ProfileDescriptorSource> {
    private final DisplayModule module;

    private ProfileDescriptorModule(DisplayModule module) {
        this.module = module;
    }

    public static ProfileDescriptorModule provide(DisplayModule module) {
        return new ProfileDescriptorModule(module);
    }

    @Override
    public ProfileDescriptorSource get() {
        return create(module);
    }

    public static ProfileDescriptorSource create(DisplayModule module) {
        return new BuiltInProfileDescriptorSource();
    }
}
