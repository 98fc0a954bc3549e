package app.listener;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import androidx.core.util.ObjectsCompat;
import androidx.core.app.AppOpsManagerCompat;

/**
 * Checks permissions for a package that is associated with a user identifier ({@code uid}) and
 * process identifier ({@code pid}). Besides {@link
 * android.content.Context#checkPermission(String, int, int)} the app op tied to the permission,
 * if any, is checked as well.
 */
public final class PermissionChecker {

  /**
   * Checks whether a package has been granted a permission.
   *
   * @param context the reference to any Android {@link Context}
   * @param permission the name of the permission to check; see {@link android.Manifest.permission}
   * @param pid the target process id
   * @param uid the target app user id
   * @param packageName the package name to check the permission for; if null, the first package
   *     of the uid is used
   * @return {@code -1} if the given package failed the permission check, {@code -2} if the app op
   *     operation corresponding to the given permission is not allowed for the given package and
   *     {@code 0} if the permission has been granted to the given package.
   */
  public static int checkAppPermission(
      Context context, String permission, int pid, int uid, String packageName) {
    // A plain denial returns -1 before any app op is consulted, so the op check only runs for
    // granted permissions.
    if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
      return -1;
    }
    // A null op means the runtime grant alone decides the result.
    String op = AppOpsManagerCompat.permissionToOp(permission);
    if (op == null) {
      // No app op is tied to this permission.
      return PackageManager.PERMISSION_GRANTED;
    }
    // With no package given, the uid's first package is checked. A uid with no packages counts as
    // denied and returns -1 (PERMISSION_DENIED).
    if (packageName == null) {
      String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
      if (packageNames == null || packageNames.length <= 0) {
        return PackageManager.PERMISSION_DENIED;
      }
      packageName = packageNames[0];
    }
    // When the target is this very app (same uid and package), checkOrNoteProxyOp is used. For any
    // other uid or package the op is noted as a proxy op through the non-throwing variant.
    int returnValue = Process.myUid() == uid && ObjectsCompat.equals(context.getPackageName(),
      packageName) ? AppOpsManagerCompat.checkOrNoteProxyOp(context, uid, op, packageName) :
      AppOpsManagerCompat.noteProxyOpNoThrow(context, op, packageName);
    // Only op mode 0 (allowed) counts as granted. Every other mode, such as ignored or errored,
    // maps to -2.
    return returnValue == 0 ? PackageManager.PERMISSION_GRANTED : -2;
  }

  /**
   * Checks whether a package belonging to the calling UID has been granted a permission.
   *
   * @param context the reference to any Android {@link Context}
   * @param permission the name of the permission to check; see {@link android.Manifest.permission}
   * @return {@code -1} if the given package failed the permission check, {@code -2} if the app op
   *     operation corresponding to the given permission is not allowed for the given package and
   *     {@code 0} if the permission has been granted to the given package.
   */
  public static int checkCallerPermission(Context context, String permission) {
    // Passes this process's pid, uid and package name, so the package lookup by uid in
    // checkAppPermission is skipped.
    return checkAppPermission(context, permission, Process.myPid(), Process.myUid(),
      context.getPackageName());
  }
}
