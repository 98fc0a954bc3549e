/*
 * Supplies a system clock in the default time zone. Clock.systemDefaultZone() reads the zone each
 * time it is called, so a later zone change shows up in clocks from later calls to get.
 */
package app.di;

import java.time.Clock;
import dagger.internal.Factory;

public final class ClockModule implements Factory<Clock> {
    private final DisplayModule module;

    private ClockModule(DisplayModule module) {
        this.module = module;
    }

    public static ClockModule provide(DisplayModule module) {
        return new ClockModule(module);
    }

    @Override
    public Clock get() {
        return create(module);
    }

    public static Clock create(DisplayModule module) {
        return Clock.systemDefaultZone();
    }
}
