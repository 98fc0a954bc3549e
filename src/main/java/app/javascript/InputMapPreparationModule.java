/*
 * Supplies a JavaScriptInputMapPreparation built around a JavascriptMetadata. provide keeps the
 * metadata provider. Each get() asks that provider for a metadata instance and passes it to
 * create, which builds a new preparation, so nothing is cached here.
 */
package app.javascript;

import script.lint.JavaScriptInputMapPreparation;
import script.lint.JavascriptMetadata;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class InputMapPreparationModule implements Factory<JavaScriptInputMapPreparation> {
    private final Provider<JavascriptMetadata> javascriptMetadata;

    private InputMapPreparationModule(Provider<JavascriptMetadata> javascriptMetadata) {
        this.javascriptMetadata = javascriptMetadata;
    }

    public static InputMapPreparationModule provide(Provider<JavascriptMetadata> javascriptMetadata) {
        return new InputMapPreparationModule(javascriptMetadata);
    }

    @Override
    public JavaScriptInputMapPreparation get() {
        return create(javascriptMetadata.get());
    }

    /**
     * Callers that already hold a metadata instance can use this directly, without a factory
     * instance.
     */
    public static JavaScriptInputMapPreparation create(JavascriptMetadata javascriptMetadata) {
        return new JavaScriptInputMapPreparation(javascriptMetadata);
    }
}
