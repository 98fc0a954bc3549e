/*
 * Builds a ProfileModificationTracker from four inputs: the private SharedPreferences file named
 * profile_modifications, the app's version name, SafTools and a ProfileResource. get resolves the
 * Context, SafTools and ProfileResource providers on each call and passes them to create. create
 * then looks up the version name itself through the Context.
 */
package app.di;

import android.content.Context;
import android.content.pm.PackageManager;
import ch.ergon.android.util.saf.SafTools;
import ch.evvarix.nfcapp.profile.ProfileModificationTracker;
import ch.evvarix.nfcapp.profile.ProfileResource;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileModificationTrackerModule implements Factory<ProfileModificationTracker> {
    private final DisplayModule module;
    private final Provider<Context> context;
    private final Provider<SafTools> safTools;
    private final Provider<ProfileResource> profileResource;

    private ProfileModificationTrackerModule(DisplayModule module, Provider<Context> context, Provider<SafTools> safTools, Provider<ProfileResource> profileResource) {
        this.module = module;
        this.context = context;
        this.safTools = safTools;
        this.profileResource = profileResource;
    }

    public static ProfileModificationTrackerModule provide(DisplayModule module, Provider<Context> context, Provider<SafTools> safTools, Provider<ProfileResource> profileResource) {
        return new ProfileModificationTrackerModule(module, context, safTools, profileResource);
    }

    @Override
    public ProfileModificationTracker get() {
        return create(module, context.get(), safTools.get(), profileResource.get());
    }

    public static ProfileModificationTracker create(DisplayModule module, Context context, SafTools safTools, ProfileResource profileResource) {
        // The preferences file name is fixed, so every tracker built here reads and writes the
        // same stored data. MODE_PRIVATE limits the file to this app.
        return new ProfileModificationTracker(context.getSharedPreferences("profile_modifications", Context.MODE_PRIVATE), appVersionName(context), safTools, profileResource);
    }

    /**
     * Reads versionName from the PackageManager entry for the app's own package, which is named by
     * the Context.
     */
    private static String appVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
