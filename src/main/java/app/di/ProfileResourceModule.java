/*
 * Provides a ProfileResource backed by SharedPreferences. get takes a PreferencesFactory from its
 * provider, and create wraps the preferences that factory returns in a new
 * PreferencesProfileResource. PreferencesFactory.getSharedPreferences decides which preferences
 * file is used.
 */
package app.di;

import app.settings.PreferencesFactory;
import ch.evvarix.nfcapp.profile.PreferencesProfileResource;
import ch.evvarix.nfcapp.profile.ProfileResource;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileResourceModule implements Factory<ProfileResource> {
    private final DisplayModule module;
    private final Provider<PreferencesFactory> preferencesFactory;

    private ProfileResourceModule(DisplayModule module, Provider<PreferencesFactory> preferencesFactory) {
        this.module = module;
        this.preferencesFactory = preferencesFactory;
    }

    public static ProfileResourceModule provide(DisplayModule module, Provider<PreferencesFactory> preferencesFactory) {
        return new ProfileResourceModule(module, preferencesFactory);
    }

    @Override
    public ProfileResource get() {
        return create(module, preferencesFactory.get());
    }

    /**
     * getSharedPreferences is called on every create, so each wrapper holds the preferences the
     * factory returns at that time.
     */
    public static ProfileResource create(DisplayModule module, PreferencesFactory preferencesFactory) {
        return new PreferencesProfileResource(preferencesFactory.getSharedPreferences());
    }
}
