package ch.evvarix.nfcapp.profile

import android.content.SharedPreferences
import android.net.Uri

/**
 * Where external profiles are read from, as the settings store it: a SAF tree [uri] and the folder [label] in it.
 * External profiles are used only while [isHidden] (the external-profiles setting) is on.
 */
class PreferencesProfileResource(private val preferences: SharedPreferences) : ProfileResource {
    override val isHidden: Boolean
        get() = preferences.getBoolean(KEY_EXTERNAL_PROFILES, false)
    override val isRequired: Boolean
        get() = preferences.getBoolean(KEY_ALL_PARAMETERS_SCREEN, false)
    override val label: String
        get() = preferences.getString(KEY_FOLDER, null) ?: DEFAULT_FOLDER
    override val uri: Uri?
        get() = preferences.getString(KEY_TREE_URI, null)?.let { Uri.parse(it) }

    companion object {
        const val KEY_EXTERNAL_PROFILES = "profiles.external"
        const val KEY_ALL_PARAMETERS_SCREEN = "profiles.allParametersScreen"
        const val KEY_FOLDER = "profiles.folder"
        const val KEY_TREE_URI = "profiles.treeUri"
        const val DEFAULT_FOLDER = "profiles"
    }
}
