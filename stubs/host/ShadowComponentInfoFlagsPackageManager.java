/*
 * Host stand-in (Robolectric), not app code: Robolectric's package manager shadow answers
 * getProviderInfo(ComponentName, int) but not the API 33 form with ComponentInfoFlags that the
 * app calls on SDK 35 (AssetContentProvider.initContentUri). This shadow hands the flags on to it.
 */
package host;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowComponentInfoFlagsPackageManager extends ShadowApplicationPackageManager {

    @Implementation(minSdk = 33)
    protected ProviderInfo getProviderInfo(ComponentName component, PackageManager.ComponentInfoFlags flags)
            throws PackageManager.NameNotFoundException {
        return getProviderInfo(component, (int) flags.getValue());
    }
}
