/*
 * Provides a ScheduledExecutorService backed by a single thread, so no two tasks given to one
 * executor run at the same time. Each get creates a new executor with its own thread.
 */
package app.di;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import dagger.internal.Factory;

public final class SchedulerModule implements Factory<ScheduledExecutorService> {
    private final DisplayModule module;

    private SchedulerModule(DisplayModule module) {
        this.module = module;
    }

    public static SchedulerModule provide(DisplayModule module) {
        return new SchedulerModule(module);
    }

    @Override
    public ScheduledExecutorService get() {
        return create(module);
    }

    public static ScheduledExecutorService create(DisplayModule module) {
        return Executors.newSingleThreadScheduledExecutor();
    }
}
