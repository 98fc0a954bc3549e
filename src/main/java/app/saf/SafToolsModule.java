/*
 * Supplies SafTools bound to a Context. Each get() asks its provider for the context, and create
 * builds new tools around it, so the tools work with whatever context that provider returns.
 */
package app.saf;

import android.content.Context;
import ch.ergon.android.util.saf.SafTools;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SafToolsModule implements Factory<SafTools> {
    private final Provider<Context> context;

    private SafToolsModule(Provider<Context> context) {
        this.context = context;
    }

    public static SafToolsModule provide(Provider<Context> context) {
        return new SafToolsModule(context);
    }

    @Override
    public SafTools get() {
        return create(context.get());
    }

    public static SafTools create(Context context) {
        return new SafTools(context);
    }
}
