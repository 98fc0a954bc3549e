/*
 * Provides the Android Context as the Application itself, so anything injected with it gets the
 * application-wide context rather than an activity's. get fetches the Application from its
 * provider and passes it through create to provideContext.
 */
package app.di;

import android.app.Application;
import android.content.Context;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ContextModule implements Factory<Context> {
    private final DisplayModule module;
    private final Provider<Application> application;

    private ContextModule(DisplayModule module, Provider<Application> application) {
        this.module = module;
        this.application = application;
    }

    public static ContextModule provide(DisplayModule module, Provider<Application> application) {
        return new ContextModule(module, application);
    }

    @Override
    public Context get() {
        return create(module, application.get());
    }

    public static Context create(DisplayModule module, Application application) {
        return provideContext(module, application);
    }

    /**
     * Returns the Application unchanged, since it is already a Context.
     */
    public static Context provideContext(DisplayModule module, Application application) {
        return application;
    }
}
