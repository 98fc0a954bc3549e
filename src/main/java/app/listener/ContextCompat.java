package app.listener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import androidx.core.util.Preconditions;

import androidx.core.app.NotificationManagerCompat;

import androidx.core.content.res.ResourcesCompat;

/** Context-related helpers: permissions, colors, drawables, system services and activity launches. */
@SuppressLint("PrivateConstructorForUtilityClass")
public class ContextCompat {

    private static final Object LOCK = new Object();

    /**
     * Checks whether the current process has been granted the specified permission.
     * Below API 33, POST_NOTIFICATIONS counts as granted when notifications are enabled.
     *
     * @param context the context
     * @param permission the permission name
     *
     * @return {@link PackageManager#PERMISSION_GRANTED} if the permission is granted,
     *  otherwise {@link PackageManager#PERMISSION_DENIED}.
     */
    public static int checkPermission(Context context, String permission) {
        Preconditions.checkNotNull(permission, "permission must be non-null");
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so the app's
        // notifications-enabled switch stands in for it. From API 33 on, it goes through the
        // normal permission check.
        if (Build.VERSION.SDK_INT < 33
                && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled()
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Uses this process's own pid and uid, so the answer is always about the calling app.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static int getColor(Context context, int id) {
        return ContextApi.getColor(context, id);
    }

    /**
     * The context's theme is passed so that theme attributes referenced inside the color state
     * list resolve.
     */
    public static ColorStateList getColorStateList(Context context, int id) {
        return ResourcesCompat
                .getColorStateList(context.getResources(), id, context.getTheme());
    }

    /**
     * Returns the drawable for the specified id.
     *
     * @param context the Context to invoke the method on.
     * @param id Resource id for the resource to fetch.
     * @return resource drawable for provided {@code id}.
     */
    public static Drawable getDrawable(Context context, int id) {
        return DrawableApi.getDrawable(context, id);
    }

    /**
     * Returns whatever Context.getSystemService gives, which is null when the class is not a
     * system service.
     */
    public static <T> T getSystemService(Context context, Class<T> serviceClass) {
        return ContextApi.getSystemService(context,  serviceClass);
    }

    /**
     * Launches multiple new activities from the given context.
     *
     * @param context The context to launch from.
     * @param intents Array of intents defining the activities that should be launched.
     * @param options Options for the activity.
     * @return Always true.
     *
     * @see Context#startActivities(Intent[], Bundle)
     */
    public static boolean startActivities(Context context, Intent[] intents,
                                      Bundle options) {
        // Nothing is checked here, so the result is fixed at true. Launch failures surface as
        // exceptions from startActivities.
        context.startActivities(intents, options);
        return true;
    }

    /**
     * Direct calls to Context with no API-level branching; the public methods above route through
     * these.
     */
    static class ContextApi {
        static int getColor(Context context, int id) {
            return context.getColor(id);
        }

        static <T> T getSystemService(Context context, Class<T> serviceClass) {
            return context.getSystemService(serviceClass);
        }
    }


    /**
     * Same pattern as ContextApi: a direct call with no version branch.
     */
    static class DrawableApi {
        static Drawable getDrawable(Context context, int id) {
            return context.getDrawable(id);
        }
    }
}
