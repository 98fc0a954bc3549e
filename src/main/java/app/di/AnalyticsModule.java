/*
 * Dagger factory for the analytics event handler. get and create return the static
 * AssistantEventLogEventHandler.defaultHandler rather than building a handler, so every caller
 * gets that same object.
 */
package app.di;

import ch.evvarix.nfcapp.analytics.AssistantEventLogEventHandler;
import dagger.internal.Factory;

public final class AnalyticsModule implements Factory<AssistantEventLogEventHandler> {
    private final DisplayModule module;

    private AnalyticsModule(DisplayModule module) {
        this.module = module;
    }

    public static AnalyticsModule provide(DisplayModule module) {
        return new AnalyticsModule(module);
    }

    @Override
    public AssistantEventLogEventHandler get() {
        return create(module);
    }

    public static AssistantEventLogEventHandler create(DisplayModule module) {
        return AssistantEventLogEventHandler.defaultHandler;
    }
}
