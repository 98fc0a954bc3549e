package app.settings

import android.content.SharedPreferences

/** Gives the settings' SharedPreferences to the readers of single settings (the external profile folder). */
class PreferencesFactory(private val preferenceStore: PreferenceStore) {

    fun getSharedPreferences(): SharedPreferences = preferenceStore.preferences
}
