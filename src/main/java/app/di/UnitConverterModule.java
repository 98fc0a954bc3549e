/*
 * Provides UnitConverter by returning the UnitConverterImpl from its provider. Code asking for the
 * interface therefore gets that implementation, with whatever lifetime its own binding gives it.
 * get fetches the implementation on each call.
 */
package app.di;

import ch.evvarix.nfcapp.profile.UnitConverter;
import ch.evvarix.nfcapp.profile.UnitConverterImpl;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class UnitConverterModule implements Factory<UnitConverter> {
    private final DisplayModule module;
    private final Provider<UnitConverterImpl> unitConverterImpl;

    private UnitConverterModule(DisplayModule module, Provider<UnitConverterImpl> unitConverterImpl) {
        this.module = module;
        this.unitConverterImpl = unitConverterImpl;
    }

    public static UnitConverterModule provide(DisplayModule module, Provider<UnitConverterImpl> unitConverterImpl) {
        return new UnitConverterModule(module, unitConverterImpl);
    }

    @Override
    public UnitConverter get() {
        return create(module, unitConverterImpl.get());
    }

    /**
     * Returns the same object it receives, typed as UnitConverter and without wrapping.
     */
    public static UnitConverter create(DisplayModule module, UnitConverterImpl unitConverterImpl) {
        return unitConverterImpl;
    }
}
