/*
 * Holds the demo-mode state handed to the settings screen: whether demo mode is on, the observable
 * list of profile choices and the selected profile. Equality and hashing cover all three fields,
 * so two instances are equal only when every field matches.
 */
package ch.evvarix.display.ui.activities

import androidx.lifecycle.MutableLiveData

class DemoModeSettings(
    val demoModeEnabled: Boolean,
    val profiles: MutableLiveData<List<SettingsActivity.ProfileOption>>,
    val currentProfile: SettingsActivity.ProfileOption
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DemoModeSettings) return false

        if (demoModeEnabled != other.demoModeEnabled) return false
        if (profiles != other.profiles) return false
        if (currentProfile != other.currentProfile) return false
        return true
    }

    override fun hashCode(): Int {
        // Each step multiplies by 31 before adding the next field's hash, so values that are equal
        // under equals always hash the same.
        var result = demoModeEnabled.hashCode()
        result = 31 * result + profiles.hashCode()
        result = 31 * result + currentProfile.hashCode()
        return result
    }

    override fun toString(): String {
        return "DemoModeSettings(demoModeEnabled=$demoModeEnabled, profiles=$profiles, currentProfile=$currentProfile)"
    }
}
