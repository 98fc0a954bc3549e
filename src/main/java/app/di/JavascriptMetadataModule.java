/*
 * Dagger factory for JavascriptMetadata built from a list of variable names. On each call, get
 * asks its provider for the List<String> and passes it through create to the JavascriptMetadata
 * constructor. The names used are whatever the provider returns at that moment.
 */
package app.di;

import java.util.List;
import script.lint.JavascriptMetadata;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class JavascriptMetadataModule implements Factory<JavascriptMetadata> {
    private final DisplayModule module;
    private final Provider<List<String>> variableNames;

    private JavascriptMetadataModule(DisplayModule module, Provider<List<String>> variableNames) {
        this.module = module;
        this.variableNames = variableNames;
    }

    public static JavascriptMetadataModule provide(DisplayModule module, Provider<List<String>> variableNames) {
        return new JavascriptMetadataModule(module, variableNames);
    }

    @Override
    public JavascriptMetadata get() {
        return create(module, variableNames.get());
    }

    /**
     * Builds a new JavascriptMetadata on every call, even when the list is equal to an earlier
     * one.
     */
    public static JavascriptMetadata create(DisplayModule module, List<String> variableNames) {
        return new JavascriptMetadata(variableNames);
    }
}
