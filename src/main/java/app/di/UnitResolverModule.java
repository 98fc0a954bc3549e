/*
 * Provides a UnitResolver whose single abstract method is implemented by PreferenceStore.getUnit.
 * The method reference binds the store resolved when get runs, and each unit lookup calls getUnit
 * on that store at the moment the lookup is made.
 */
package app.di;

import app.settings.PreferenceStore;
import ch.evvarix.nfcapp.profile.UnitResolver;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class UnitResolverModule implements Factory<UnitResolver> {
    private final DisplayModule module;
    private final Provider<PreferenceStore> preferenceStore;

    private UnitResolverModule(DisplayModule module, Provider<PreferenceStore> preferenceStore) {
        this.module = module;
        this.preferenceStore = preferenceStore;
    }

    public static UnitResolverModule provide(DisplayModule module, Provider<PreferenceStore> preferenceStore) {
        return new UnitResolverModule(module, preferenceStore);
    }

    @Override
    public UnitResolver get() {
        return create(module, preferenceStore.get());
    }

    public static UnitResolver create(DisplayModule module, PreferenceStore preferenceStore) {
        return preferenceStore::getUnit;
    }
}
