/*
 * Decides whether a profile file in an external storage-access directory has changed. It compares
 * the file's last-modified time with the value stored in SharedPreferences under the profile name.
 * isUnchanged and saveLastModified first clear all preferences whenever the stored app version
 * differs, so timestamps saved by another version never match. A missing directory or a failed
 * lookup gives a time of 0, and resetLastModified stores -1.
 */
package ch.evvarix.nfcapp.profile

import android.content.SharedPreferences
import androidx.documentfile.provider.DocumentFile
import ch.ergon.android.util.AppLog
import ch.ergon.android.util.saf.SafTools

class ProfileModificationTracker(
  private val sharedPreferences: SharedPreferences,
  private val appVersionName: String,
  private val safTools: SafTools,
  private val settings: ProfileResource
) {
  companion object {
    private val LOG = AppLog.TagLogger(ProfileModificationTracker::class.java)
  }

  private fun checkAppVersion() {
    // clear() removes every key in these preferences, not only the timestamps, before the new
    // version name is written.
    if (sharedPreferences.getString("APP_VERSION_NAME", null) != appVersionName) {
      sharedPreferences.edit().clear().putString("APP_VERSION_NAME", appVersionName).apply()
    }
  }

  private fun findExternalDirectory(): DocumentFile? {
    var directory: DocumentFile? = null
    settings.uri?.let {
      try {
        // Any exception leaves directory null, so callers see the same result as when no URI is
        // configured.
        directory = safTools.findFile(safTools.getTreeDocumentFile(it), settings.label)
      } catch (e: Exception) {
        LOG.errorWithThrowable(e, "failure finding path for external profile directory: ${settings.label}")
      }
    }
    return directory
  }

  private fun getLastModified(profileName: String): Long =
    findExternalDirectory()?.let {
      try {
        safTools.getLastModified(it, profileName)
      } catch (e: Exception) {
        LOG.errorWithThrowable(e, "failure determining lastModified of profile $profileName")
        null
      }
    } ?: 0

  fun isUnchanged(profileName: String): Boolean {
    checkAppVersion()

    val lastModified = getLastModified(profileName)
    // The default of -1 differs from the 0 fallback, so a name that was never saved reads as
    // changed even when the file cannot be found.
    return sharedPreferences.getLong(profileName, -1) == lastModified
  }

  fun saveLastModified(profileName: String) {
    checkAppVersion()

    val lastModified = getLastModified(profileName)
    sharedPreferences.edit().putLong(profileName, lastModified).apply()
  }

  /**
   * Storing -1 makes the next isUnchanged return false unless the lookup itself returns -1.
   */
  fun resetLastModified(profileName: String) =
    sharedPreferences.edit().putLong(profileName, -1).apply()
}
