package app.settings

import android.content.SharedPreferences
import ch.evvarix.nfcapp.model.ui.PoweredMode
import ch.evvarix.nfcapp.profile.DemoModeProfileDescriptor
import ch.evvarix.nfcapp.profile.DeviceProfileFactory
import ch.evvarix.nfcapp.profile.ProfileLookup
import ch.evvarix.nfcapp.profile.Unit
import javax.inject.Provider

/**
 * The display's settings in [SharedPreferences]: developer and demo mode, the simulated profile (the chosen one
 * and the one the display screen has still to load), the unit of each unit category and the PIN that unlocked each tag.
 */
class PreferenceStore(
    val preferences: SharedPreferences,
    private val profileFactory: Provider<DeviceProfileFactory>
) : ProfileLookup {

    val isDeveloperModeEnabled: Boolean
        get() = preferences.getBoolean(KEY_DEVELOPER_MODE, false)

    fun setDeveloperModeEnabled(enabled: Boolean) =
        preferences.edit().putBoolean(KEY_DEVELOPER_MODE, enabled).apply()

    val isDemoModeEnabled: Boolean
        get() = preferences.getBoolean(KEY_DEMO_MODE, false)

    fun setDemoModeEnabled(enabled: Boolean) =
        preferences.edit().putBoolean(KEY_DEMO_MODE, enabled).apply()

    // simulated profiles are offered and loaded only in demo mode
    val isUnlocked: Boolean
        get() = isDemoModeEnabled

    override val isSelectable: Boolean
        get() = isUnlocked

    // the factory's profiles, built-in and external, that are simulated in demo mode
    val profiles: List<DemoModeProfileDescriptor>
        get() = profileFactory.get().run { indexProfiles(); sortedProfileDescriptors() }
            .filter { it.simulateInDemoMode == PoweredMode.POWERED }.map { DemoModeProfileDescriptor(it) }

    fun getCurrentProfile(): DemoModeProfileDescriptor? =
        profiles.findProfileById(preferences.getString(KEY_PROFILE, null))

    fun setProfile(profile: DemoModeProfileDescriptor?) {
        preferences.edit().putString(KEY_PROFILE, profile?.id ?: NO_PROFILE).apply()
        pendingProfile = profile
    }

    // the chosen profile until the display screen has loaded it
    var pendingProfile: DemoModeProfileDescriptor?
        get() = profiles.findProfileById(preferences.getString(KEY_PENDING_PROFILE, null))
        set(value) = preferences.edit().putString(KEY_PENDING_PROFILE, value?.id ?: NO_PROFILE).apply()

    fun getUnit(category: Unit.Category): Unit =
        preferences.getString(unitKey(category), null)?.let { name -> Unit.values().firstOrNull { it.name == name } }
            ?: category.baseUnits.first()

    fun setUnit(category: Unit.Category, unit: Unit) =
        preferences.edit().putString(unitKey(category), unit.name).apply()

    fun getUnlockPin(tagUuid: String?): String? =
        tagUuid?.let { preferences.getString(KEY_PIN_PREFIX + it, null) }

    fun setUnlockPin(tagUuid: String, pin: String) =
        preferences.edit().putString(KEY_PIN_PREFIX + tagUuid, pin).apply()

    // same key as PreferencesUnitResolver
    private fun unitKey(category: Unit.Category) = "unit.${category.name}"

    companion object {
        private const val KEY_DEVELOPER_MODE = "settings.developerMode"
        private const val KEY_DEMO_MODE = "settings.demoMode"
        private const val KEY_PROFILE = "settings.demoProfile"
        private const val KEY_PENDING_PROFILE = "settings.pendingDemoProfile"
        private const val KEY_PIN_PREFIX = "pin."
        private const val NO_PROFILE = "__none__"
    }
}
