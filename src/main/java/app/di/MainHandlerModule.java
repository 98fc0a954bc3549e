/*
 * Provides a Handler bound to the main looper, so work posted through it runs on the main thread
 * whichever thread called get. Each get creates a new Handler, but every such Handler posts to the
 * same main message queue.
 */
package app.di;

import android.os.Handler;
import android.os.Looper;
import dagger.internal.Factory;

public final class MainHandlerModule implements Factory<Handler> {
    private final DisplayModule module;

    private MainHandlerModule(DisplayModule module) {
        this.module = module;
    }

    public static MainHandlerModule provide(DisplayModule module) {
        return new MainHandlerModule(module);
    }

    @Override
    public Handler get() {
        return create(module);
    }

    public static Handler create(DisplayModule module) {
        return provideHandler(module);
    }

    public static Handler provideHandler(DisplayModule module) {
        return new Handler(Looper.getMainLooper());
    }
}
