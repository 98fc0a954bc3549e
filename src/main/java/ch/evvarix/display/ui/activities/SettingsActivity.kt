/*
 * Runs the settings screen, which shows two Compose views and feeds them preference values,
 * LiveData flags and callbacks that write changes back to the PreferenceStore. Injection in
 * onCreate must happen before the layout and handlers are set up, because those read the injected
 * fields. The developer-mode flag drives both a LiveData and how profiles are labelled and sorted,
 * so toggling it or finding it changed on resume rebuilds the profile list. Back presses first
 * close the licence/options view and only then finish with RESULT_OK.
 */
package ch.evvarix.display.ui.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.MutableLiveData
import app.settings.AppHelper
import app.settings.PreferenceStore
import ch.evvarix.display.R
import ch.evvarix.nfcapp.model.ui.UnitTranslationProvider
import ch.evvarix.nfcapp.profile.DemoModeProfileDescriptor
import ch.evvarix.nfcapp.profile.DeviceProfile
import ch.evvarix.nfcapp.profile.ProfileDescriptorSource
import ch.evvarix.nfcapp.profile.Unit
import dagger.android.AndroidInjection
import java.io.Serializable
import javax.inject.Inject
import theme.MainTheme

class SettingsActivity : AppCompatActivity() {
    companion object

    /**
     * Orders profiles by their display text, so the order changes when developer mode switches the
     * labels from names to version strings.
     */
    private class ProfileComparator : Comparator<ProfileOption> {
        override fun compare(p1: ProfileOption, p2: ProfileOption): Int {
            return compareValues(p1.toString(), p2.toString())
        }
    }

    /**
     * The toString result is the translated unit name, so anything that renders an option as text
     * shows the localized label.
     */
    class UnitOption(val unit: Unit, private val unitTranslationProvider: UnitTranslationProvider) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is UnitOption) return false

            if (unit != other.unit) return false
            return unitTranslationProvider == other.unitTranslationProvider
        }

        override fun hashCode(): Int {
            var result = unit.hashCode()
            result = 31 * result + unitTranslationProvider.hashCode()
            return result
        }

        override fun toString(): String {
            return unitTranslationProvider.getTranslation(unit)
        }
    }

    class ProfileOption(
        val profile: DemoModeProfileDescriptor?,
        private val context: Context,
        private val preferences: PreferenceStore?
    ) {
        /**
         * Context and preferences are part of equality, so options for the same profile built with
         * different contexts or stores are not equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ProfileOption) return false

            if (profile != other.profile) return false
            if (context != other.context) return false
            return preferences == other.preferences
        }

        override fun hashCode(): Int {
            var result = profile?.hashCode() ?: 0
            result = 31 * result + context.hashCode()
            result = 31 * result + (preferences?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            if (profile == null) {
                return context.getString(R.string.settings_demo_mode_no_device)
            }
            // Developer mode shows a version label instead of the name, for example headerVersion
            // 1 and dataVersion 42 give "01x00002A", plus " (external)" for profiles from external
            // storage.
            return if (preferences?.isDeveloperModeEnabled == true) {
                // developer mode
                val version = String.format("%02Xx%06X", profile.headerVersion, profile.dataVersion)
                val externalFlag = when(profile.source) {
                    DeviceProfile.Source.BUILT_IN -> ""
                    DeviceProfile.Source.EXTERNAL_STORAGE -> " (external)"
                }
                "$version$externalFlag - ${profile.deviceDescription}"
            } else {
                profile.getName(context)
            }
        }
    }

    /**
     * Serializable so it can arrive as the "sensorVersion" intent extra that readSensorVersion
     * reads.
     */
    class SensorVersionInformation(val sensorVersion: String?, val source: DeviceProfile.Source?) : Serializable {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SensorVersionInformation) return false

            if (sensorVersion != other.sensorVersion) return false
            return source == other.source
        }

        override fun hashCode(): Int {
            var result = sensorVersion?.hashCode() ?: 0
            result = 31 * result + (source?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "SensorVersionInformation(sensorVersion=$sensorVersion, source=$source)"
        }
    }

    @Inject
    lateinit var preferences: PreferenceStore

    @Inject
    lateinit var debugPermissionChecker: AppHelper

    @Inject
    lateinit var profileLoader: ProfileDescriptorSource

    @Inject
    lateinit var unitTranslationProvider: UnitTranslationProvider

    /**
     * True while the licence/options view is open, and onBackPressed closes that view instead of
     * leaving the screen.
     */
    private val optionsVisibleMutable = MutableLiveData(false)
    /**
     * Mirrors the developer-mode preference, not the demo-mode one, and is passed to the version
     * section as its debug flag.
     */
    private val demoModeEnabledMutable = MutableLiveData<Boolean?>(false)
    /**
     * Lazy so profileList is first read from setInteractionHandlers, after injection has set
     * preferences.
     */
    private val profileOptionsMutable by lazy {
        MutableLiveData(profileList)
    }

    private val profileList: List<ProfileOption>
        get() {
            // Rebuilt on every read. The "no device" entry is prepended after sorting, so it stays
            // first whatever the other labels are.
            val profiles = listOf(ProfileOption(null, this, preferences)) +
                    preferences.profiles
                        .map { ProfileOption(it, this, preferences) }
                        .sortedWith(ProfileComparator())
            return profiles
        }

    @Suppress("DEPRECATION")
    private fun readSensorVersion(): SensorVersionInformation? {
        // API 33 and newer use the typed overload. Older versions cast with as?, which yields null
        // when the extra is missing or of another type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("sensorVersion", SensorVersionInformation::class.java)
        } else {
            intent.getSerializableExtra("sensorVersion") as? SensorVersionInformation
        }
    }

    private fun createUnitOption(unit: Unit): UnitOption {
        return UnitOption(unit, unitTranslationProvider)
    }

    private fun createProfileOption(profile: DemoModeProfileDescriptor?): ProfileOption {
        return ProfileOption(profile, this, preferences)
    }

    private fun goBack() {
        onBackPressed()
    }

    private fun openBeianWebsite() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn/")))
    }

    private fun contactSupport() {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email addresses.
        startActivity(Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:" + getString(R.string.settings_screen_contact_support_url))
        })
    }

    private fun setInteractionHandlers() {
        // The !! throws if the layout lacks this view.
        findViewById<ComposeView>(R.id.back_on_settings_layout)!!.setContent {
            MainTheme {
                Header(optionsVisibleMutable, { goBack() })
            }
        }
        findViewById<ComposeView>(R.id.settings_main_content)!!.setContent {
            MainTheme {
                // Unit, demo-mode and current-profile values are read once when the content is
                // composed. Only the LiveData fields pass later changes to the UI.
                MainContent(
                    temperatureSettings = TemperatureSettings(
                    values = listOf(Unit.DEGREE_CELSIUS, Unit.DEGREE_FAHRENHEIT).map { createUnitOption(it) },
                    currentUnit = createUnitOption(preferences.getUnit(Unit.Category.TEMPERATURE))
                    ),
                    isLicenseViewVisible = optionsVisibleMutable,
                    demoModeSettings = DemoModeSettings(
                        demoModeEnabled = preferences.isDemoModeEnabled,
                        profiles = profileOptionsMutable,
                        currentProfile = createProfileOption(preferences.getCurrentProfile())
                    ),
                    versionSettings = VersionSettings(debugModeEnabled = demoModeEnabledMutable, sensorVersionInformation = readSensorVersion()),
                    onSupportClicked = { contactSupport() },
                    onTemperatureSettingChanged = { preferences.setUnit(Unit.Category.TEMPERATURE, it) },
                    onDemoModeSettingsChanged = { preferences.setDemoModeEnabled(it) },
                    onDemoProfileSelected = { preferences.setProfile(it.profile) },
                    onVersionClicked = { toggleDemoMode() },
                    onICPNumberClicked = { openBeianWebsite() }
                )
            }
        }
        findViewById<View>(R.id.logo_start)!!.setOnClickListener {
            goBack()
        }
    }

    private fun setOptionsVisible(value: Boolean) {
        optionsVisibleMutable.value = value
    }

    private fun toggleDemoMode() {
        // Flips the stored flag, mirrors it into the LiveData and rebuilds the list, because
        // profile labels and their sort order depend on developer mode.
        preferences.setDeveloperModeEnabled(!preferences.isDeveloperModeEnabled)
        demoModeEnabledMutable.value = preferences.isDeveloperModeEnabled
        profileOptionsMutable.value = profileList
        debugPermissionChecker.check(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The LiveData starts as false and is only set from a Boolean, so requireNotNull does not
        // fail here.
        when (requireNotNull(optionsVisibleMutable.value)) {
            true -> setOptionsVisible(false)
            false -> {
                setResult(RESULT_OK)
                super.onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come after super.onCreate and before setInteractionHandlers, which reads the
        // lateinit fields.
        AndroidInjection.inject(this)
        setContentView(R.layout.activity_settings_view)
        findViewById<View>(R.id.settings_button)!!.visibility = View.GONE
        setInteractionHandlers()
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            statusBarColor = Color.TRANSPARENT
        }
        // Turns demo mode off each time the activity is created, including recreation, since
        // savedInstanceState is not checked.
        preferences.setDemoModeEnabled(false)
        // May disagree with the stored developer mode until onResume brings the two back in line.
        demoModeEnabledMutable.value = false
    }

    override fun onResume() {
        super.onResume()
        // Always true here, because the LiveData was constructed with a value.
        if (demoModeEnabledMutable.isInitialized) {
            // Example: developer mode is stored as true and onCreate set the flag to false, so the
            // first onResume sets it to true and rebuilds the profile labels.
            if (demoModeEnabledMutable.value != preferences.isDeveloperModeEnabled) {
                demoModeEnabledMutable.value = preferences.isDeveloperModeEnabled
                profileOptionsMutable.value = profileList
            }
        }
    }
}
