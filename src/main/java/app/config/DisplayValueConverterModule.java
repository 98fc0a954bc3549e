/*
 * Dagger factory for DisplayValueConverter, built from three collaborators: a JavaScriptExecutor,
 * a UnitConverter and a JavaScriptInputMapPreparation. get asks each provider for its instance and
 * hands the instances to create, which passes them to the constructor in that same order. Every
 * call to get builds a new converter.
 */
package app.config;

import ch.evvarix.nfcapp.model.config.impl.DisplayValueConverter;
import ch.evvarix.nfcapp.profile.UnitConverter;
import script.lint.JavaScriptExecutor;
import script.lint.JavaScriptInputMapPreparation;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DisplayValueConverterModule implements Factory<DisplayValueConverter> {
    private final Provider<JavaScriptExecutor> javaScriptExecutor;
    private final Provider<UnitConverter> unitConverter;
    private final Provider<JavaScriptInputMapPreparation> inputMapPreparation;

    /**
     * Keeps providers rather than instances, so no collaborator is resolved until get is called.
     */
    private DisplayValueConverterModule(Provider<JavaScriptExecutor> javaScriptExecutor, Provider<UnitConverter> unitConverter, Provider<JavaScriptInputMapPreparation> inputMapPreparation) {
        this.javaScriptExecutor = javaScriptExecutor;
        this.unitConverter = unitConverter;
        this.inputMapPreparation = inputMapPreparation;
    }

    public static DisplayValueConverterModule provide(Provider<JavaScriptExecutor> javaScriptExecutor, Provider<UnitConverter> unitConverter, Provider<JavaScriptInputMapPreparation> inputMapPreparation) {
        return new DisplayValueConverterModule(javaScriptExecutor, unitConverter, inputMapPreparation);
    }

    @Override
    public DisplayValueConverter get() {
        // The providers are asked in constructor order. If any provider fails, get fails and no
        // converter is built.
        return create(javaScriptExecutor.get(), unitConverter.get(), inputMapPreparation.get());
    }

    public static DisplayValueConverter create(JavaScriptExecutor javaScriptExecutor, UnitConverter unitConverter, JavaScriptInputMapPreparation inputMapPreparation) {
        return new DisplayValueConverter(javaScriptExecutor, unitConverter, inputMapPreparation);
    }
}
