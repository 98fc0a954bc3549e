/*
 * Stores profiles by name in insertion order and returns a device profile's UI profile, falling
 * back to the empty one.
 */
package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.model.ui.UiProfile

class UiProfileRegistry {

    /** profile name -> profile with warnings **/

    val profiles = LinkedHashMap<String, ProfilePairWithWarnings>()

    fun getUiProfile(deviceProfile: DeviceProfile): UiProfile {
        return profiles[deviceProfile.name]?.uiProfile ?: UiProfile.EMPTY_UI_PROFILE
    }
}
