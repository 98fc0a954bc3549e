/*
 * Dagger factory for ByteWrapperFactory. Each get builds a new factory; these factories have no
 * fields, so any two of them behave the same.
 */
package app.di;

import app.bytes.ByteWrapperFactory;
import dagger.internal.Factory;

public final class ByteWrapperModule implements Factory<ByteWrapperFactory> {
    private final DisplayModule module;

    private ByteWrapperModule(DisplayModule module) {
        this.module = module;
    }

    public static ByteWrapperModule provide(DisplayModule module) {
        return new ByteWrapperModule(module);
    }

    @Override
    public ByteWrapperFactory get() {
        return create(module);
    }

    public static ByteWrapperFactory create(DisplayModule module) {
        return new ByteWrapperFactory();
    }
}
