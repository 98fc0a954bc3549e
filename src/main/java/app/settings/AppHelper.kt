package app.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import ch.ergon.android.util.LogConfigurator
import ch.evvarix.display.ui.activities.RequestDebugPermissionsActivity
import safactive.ActiveSafFile

/**
 * Developer mode's logging: logcat and log files while it is on, and the permission on the log folder it needs.
 */
class AppHelper(private val preferences: PreferenceStore, private val logConfigurator: LogConfigurator) {

    fun applyLogging() {
        val developerMode = preferences.isDeveloperModeEnabled
        logConfigurator.setLogcatLogging(developerMode)
        logConfigurator.setFileLogging(developerMode, true)
    }

    /**
     * Applies the logging of the developer mode now set and asks for the log folder when it has no permission yet.
     */
    fun check(activity: Activity) {
        applyLogging()
        if (preferences.isDeveloperModeEnabled && !hasLogFolderPermission(activity)) {
            activity.startActivity(Intent(activity, RequestDebugPermissionsActivity::class.java))
        }
    }

    private fun hasLogFolderPermission(context: Context) = context.contentResolver.persistedUriPermissions
        .any { it.uri == ActiveSafFile.defaultRootUri() && it.isWritePermission }
}
