/*
 * Supplies the platform Vibrator service. The Context comes from a Provider and is resolved on
 * each get() before create looks the service up.
 */
package app.di;

import android.content.Context;
import android.os.Vibrator;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class VibratorModule implements Factory<Vibrator> {
    private final DisplayModule module;
    private final Provider<Context> context;

    private VibratorModule(DisplayModule module, Provider<Context> context) {
        this.module = module;
        this.context = context;
    }

    public static VibratorModule provide(DisplayModule module, Provider<Context> context) {
        return new VibratorModule(module, context);
    }

    @Override
    public Vibrator get() {
        // The Context is fetched from its Provider only at this point, so each call uses whatever
        // Context the graph supplies then.
        return create(module, context.get());
    }

    public static Vibrator create(DisplayModule module, Context context) {
        // getSystemService returns Object, so the cast to Vibrator is needed.
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
