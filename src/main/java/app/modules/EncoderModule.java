/*
 * Supplies a PropertyEncoder. Each get() goes through create, which builds a new encoder that has
 * no dependencies, so two calls give two distinct encoders.
 */
package app.modules;

import mp.tunnel.PropertyEncoder;
import dagger.internal.Factory;

public final class EncoderModule implements Factory<PropertyEncoder> {
    private final AppModule module;

    private EncoderModule(AppModule module) {
        this.module = module;
    }

    public static EncoderModule provide(AppModule module) {
        return new EncoderModule(module);
    }

    @Override
    public PropertyEncoder get() {
        return create(module);
    }

    public static PropertyEncoder create(AppModule module) {
        return new PropertyEncoder();
    }
}
