/*
 * Provides Android Resources by asking the injected Context for them, fetching that Context again
 * on each get. If the Context comes from ContextModule, which returns the Application, these are
 * application-level resources rather than an activity's.
 */
package app.di;

import android.content.Context;
import android.content.res.Resources;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ResourcesModule implements Factory<Resources> {
    private final DisplayModule module;
    private final Provider<Context> context;

    private ResourcesModule(DisplayModule module, Provider<Context> context) {
        this.module = module;
        this.context = context;
    }

    public static ResourcesModule provide(DisplayModule module, Provider<Context> context) {
        return new ResourcesModule(module, context);
    }

    @Override
    public Resources get() {
        return create(module, context.get());
    }

    public static Resources create(DisplayModule module, Context context) {
        return context.getResources();
    }
}
