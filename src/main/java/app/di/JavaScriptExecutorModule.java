/*
 * Dagger factory for JavaScriptExecutor. Each get constructs a new executor with no arguments, so
 * two calls to get return two separate executors.
 */
package app.di;

import script.lint.JavaScriptExecutor;
import dagger.internal.Factory;

public final class JavaScriptExecutorModule implements Factory<JavaScriptExecutor> {
    private final DisplayModule module;

    private JavaScriptExecutorModule(DisplayModule module) {
        this.module = module;
    }

    public static JavaScriptExecutorModule provide(DisplayModule module) {
        return new JavaScriptExecutorModule(module);
    }

    @Override
    public JavaScriptExecutor get() {
        return create(module);
    }

    public static JavaScriptExecutor create(DisplayModule module) {
        return new JavaScriptExecutor();
    }
}
