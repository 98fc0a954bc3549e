/*
 * Sets the injected fields of an EvvarixDirectoryContentProvider by direct assignment. One method
 * sets safTools, and the other puts the ProfileResource into settings. Each method sets just one
 * field, so both must be called.
 */
package app.saf;

import ch.ergon.android.util.saf.EvvarixDirectoryContentProvider;
import ch.ergon.android.util.saf.SafTools;
import ch.evvarix.nfcapp.profile.ProfileResource;

public final class ContentProviderMembers {
    private ContentProviderMembers() {
    }

    public static void injectSafTools(EvvarixDirectoryContentProvider instance, SafTools safTools) {
        instance.safTools = safTools;
    }

    public static void injectProfileProvider(EvvarixDirectoryContentProvider instance, ProfileResource profileResource) {
        instance.settings = profileResource;
    }
}
