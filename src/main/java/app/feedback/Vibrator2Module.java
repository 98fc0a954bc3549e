/*
 * Supplies Vibrator2Impl from the platform Vibrator and a ScheduledExecutorService. Both
 * dependencies sit behind Providers.
 */
package app.feedback;

import android.os.Vibrator;
import java.util.concurrent.ScheduledExecutorService;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class Vibrator2Module implements Factory<Vibrator2Impl> {
    private final Provider<Vibrator> vibrator;
    private final Provider<ScheduledExecutorService> scheduler;

    private Vibrator2Module(Provider<Vibrator> vibrator, Provider<ScheduledExecutorService> scheduler) {
        this.vibrator = vibrator;
        this.scheduler = scheduler;
    }

    public static Vibrator2Module provide(Provider<Vibrator> vibrator, Provider<ScheduledExecutorService> scheduler) {
        return new Vibrator2Module(vibrator, scheduler);
    }

    @Override
    public Vibrator2Impl get() {
        // Both Providers are resolved on every call, and each call builds a new Vibrator2Impl. The
        // scheduler it receives is the one that times the second error pulse.
        return create(vibrator.get(), scheduler.get());
    }

    public static Vibrator2Impl create(Vibrator vibrator, ScheduledExecutorService scheduler) {
        return new Vibrator2Impl(vibrator, scheduler);
    }
}
