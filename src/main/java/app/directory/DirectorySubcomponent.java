/*
 * Dagger Android subcomponent for EvvarixDirectoryContentProvider. Its nested Factory takes the
 * provider instance and returns a subcomponent whose inject fills that instance's fields.
 */
package app.directory;

import dagger.android.AndroidInjector;
import ch.ergon.android.util.saf.EvvarixDirectoryContentProvider;

public interface DirectorySubcomponent extends AndroidInjector<EvvarixDirectoryContentProvider> {

    @Override
    void inject(EvvarixDirectoryContentProvider instance);

    interface Factory extends AndroidInjector.Factory<EvvarixDirectoryContentProvider> {
        @Override
        DirectorySubcomponent create(EvvarixDirectoryContentProvider instance);
    }
}
