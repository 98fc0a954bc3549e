/*
 * Puts a Bean Validation ValidatorFactory into the dependency graph. The static provide call wraps
 * the module, and get() hands it to create, which builds the factory.
 */
package app.di;

import javax.validation.Validation;
import javax.validation.ValidatorFactory;
import dagger.internal.Factory;

public final class ValidatorFactoryModule implements Factory<ValidatorFactory> {
    private final DisplayModule module;

    private ValidatorFactoryModule(DisplayModule module) {
        this.module = module;
    }

    public static ValidatorFactoryModule provide(DisplayModule module) {
        return new ValidatorFactoryModule(module);
    }

    @Override
    public ValidatorFactory get() {
        return create(module);
    }

    public static ValidatorFactory create(DisplayModule module) {
        // The default bootstrap uses whichever Bean Validation provider is on the classpath. It
        // throws a ValidationException if none is found, and each call builds a separate factory.
        return Validation.buildDefaultValidatorFactory();
    }
}
