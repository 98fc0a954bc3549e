/*
 * Supplies a ViewModelStore through Dagger's Factory interface: get() delegates to the static
 * create.
 */
package app.di;

import androidx.lifecycle.ViewModelStore;
import dagger.internal.Factory;

public final class ViewModelStoreModule implements Factory<ViewModelStore> {
    private final DisplayModule module;

    private ViewModelStoreModule(DisplayModule module) {
        this.module = module;
    }

    public static ViewModelStoreModule provide(DisplayModule module) {
        return new ViewModelStoreModule(module);
    }

    @Override
    public ViewModelStore get() {
        return create(module);
    }

    public static ViewModelStore create(DisplayModule module) {
        // Each call returns a new, empty store, so code that must share view models has to keep
        // hold of one instance.
        return new ViewModelStore();
    }
}
