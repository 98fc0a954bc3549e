/*
 * Dagger factory that constructs a new CodeRegistry on each get. CodeRegistry.findReleaseCode
 * returns null for every configuration, so every registry it makes reports no valid release code.
 */
package app.di;

import app.codes.CodeRegistry;
import dagger.internal.Factory;

public final class CodeRegistryModule implements Factory<CodeRegistry> {
    private final DisplayModule module;

    private CodeRegistryModule(DisplayModule module) {
        this.module = module;
    }

    public static CodeRegistryModule provide(DisplayModule module) {
        return new CodeRegistryModule(module);
    }

    @Override
    public CodeRegistry get() {
        return create(module);
    }

    public static CodeRegistry create(DisplayModule module) {
        return new CodeRegistry();
    }
}
