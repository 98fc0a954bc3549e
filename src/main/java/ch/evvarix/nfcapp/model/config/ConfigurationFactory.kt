package ch.evvarix.nfcapp.model.config

import android.content.Context
import app.config.ConfigUpdateMode
import app.config.ConfigurationImpl
import ch.evvarix.nfcapp.profile.DeviceProfile
import ch.evvarix.nfcapp.profile.DeviceProfileFactory
import ch.evvarix.nfcapp.profile.DeviceProperty
import ch.evvarix.nfcapp.profile.DevicePropertyFilter
import configuration.ConfigFlag
import app.config.DeviceConfiguration
import device.DeviceVersion
import ch.evvarix.nfcapp.di.ConfigurationImplInjectorProvider
import marker.Marker
import mp.tunnel.ChipType
import mp.tunnel.LockState
import java.math.BigDecimal
import java.util.EnumSet

/**
 * Builds configuration objects (plain and simulated)
 */
class ConfigurationFactory(private val context: Context, private val deviceProfileFactory: DeviceProfileFactory) {

    /** all fake scan attributes, they are a combination of the following */
    enum class FakeScanParam {
        /** not powered */
        UNPOWERED,

        /** assign the forced setpoint value */
        FORCED_SETPOINT,

        /** device is read only */
        READ_ONLY,

        /** device is powered */
        POWERED
    }

    /**
     * Creates a simulated configuration for the given device version with the given fake scan params.
     */
    @Marker
    fun createSimulatedConfiguration(version: DeviceVersion, fakeScanParams: EnumSet<FakeScanParam>): DeviceConfiguration {
        // The filter accepts every property, so all of them receive sample values.
        return buildSimulatedConfiguration(deviceProfileFactory.findDeviceProfile(version), { true }, fakeScanParams)
    }

    /**
     * Applies scan parameters to a configuration
     */
    private fun applyFakeScanParams(config: DeviceConfiguration, fakeScanParams: EnumSet<FakeScanParam>) {

        // Only POWERED selects OPEN, and UNPOWERED is never checked. Without POWERED the state is
        // OFFLINE, so applyMetaData also resets the properties that lack EEPROM access.
        applyMetaData(
            config,
            if (fakeScanParams.contains(FakeScanParam.POWERED)) LockState.OPEN else LockState.OFFLINE,
            "FAKE_TAG_UUID",
            null
        )

        val profile = config.deviceProfile

        // READ-ONLY: set access type to read only
        if (profile.hasPropertyWithName(SELECT_NFC_ACCESS_TYPE)) {
            // Written as 1 for read-only and 0 otherwise, using CLEAR_DIRTY_FLAG_IF_SET.
            config.setPropertyValue(
                SELECT_NFC_ACCESS_TYPE,
                if (fakeScanParams.contains(FakeScanParam.READ_ONLY)) BigDecimal(1) else BigDecimal(0),
                ConfigUpdateMode.CLEAR_DIRTY_FLAG_IF_SET
            )
        }

        // FORCED-SETPOINT: set setpoint to forced setpoint if an according property exists
        if (fakeScanParams.contains(FakeScanParam.FORCED_SETPOINT) && profile.hasPropertyWithName(SETPOINT_PROPERTY_NAME)) {
            // Skipped without error when the profile has no such property.
            config.setPropertyValue(
                SETPOINT_PROPERTY_NAME,
                FORCED_SETPOINT_VALUE,
                ConfigUpdateMode.CLEAR_DIRTY_FLAG_IF_SET
            )
        }
    }

    /**
     * Applies meta data to a configuration
     */
    fun applyMetaData(
        configuration: DeviceConfiguration,
        tunnelState: LockState,
        tagUUID: String,
        nfcChipType: ChipType?,
        deviceFeatures: Set<ConfigFlag> = emptySet()
    ) {
        // create metadata
        configuration.metaData =
            MetaData.Builder()
                .setTimestampToNow()
                .setTunnelState(tunnelState)
                .setTagUUID(tagUUID)
                .setNfcChipType(nfcChipType)
                .addDeviceFeatures(deviceFeatures)
                .build()

        // if not accessible, reset all properties that cannot be read via EEPROM
        if (tunnelState.isAccessible().not()) {
            // Only properties this configuration contains and that have no EEPROM access are
            // reset.
            configuration.resetProperties { property ->
                isNonEepromProperty(configuration, property)
            }
        }
    }

    /**
     * Creates a configuration with a given device profile from the current application context
     */
    fun createConfiguration(deviceProfile: DeviceProfile, initializeDummyVariables: Boolean = true): DeviceConfiguration {
        // The application context must implement ConfigurationImplInjectorProvider, otherwise the
        // cast below throws ClassCastException.
        val configuration = ConfigurationImpl(deviceProfile)
        if (initializeDummyVariables) {
            // Resets only properties whose access mode is not on the device.
            configuration.resetProperties(::isNotOnDevice)
        }

        // inject via local DI
        (context.applicationContext as ConfigurationImplInjectorProvider).injector().inject(configuration)

        return configuration
    }

    /**
     * Creates a configuration with default values for a given device version from the current application context
     */
    fun createDefaultConfiguration(version: DeviceVersion): DeviceConfiguration {
        return createConfiguration(deviceProfileFactory.findDeviceProfile(version))
    }

    /**
     * @see DevicePropertyFilter
     */
    fun buildSimulatedConfiguration(
        deviceProfile: DeviceProfile,
        setSampleValueFilter: DevicePropertyFilter,
        fakeScanParams: EnumSet<FakeScanParam>
    ): DeviceConfiguration {

        // The order matters. Sample values are applied first, and the fake scan params then
        // override the access type and setpoint.
        val configuration = createConfiguration(deviceProfile).apply {
            resetProperties(setSampleValueFilter)
        }

        // This always assigns metaData, so the !! below cannot fail.
        applyFakeScanParams(configuration, fakeScanParams)

        // also append "simulated" feature
        configuration.metaData =
            MetaData.Builder(configuration.metaData!!)
                .addDeviceFeatures(setOf(ConfigFlag.IS_DEMO_DEVICE))
                .build()

        return configuration
    }

    companion object {
        private const val SELECT_NFC_ACCESS_TYPE = "SelectNfcAccessType"
        private const val SETPOINT_PROPERTY_NAME = "Setpoint"

        /**
         * Written unchanged into the setpoint when FORCED_SETPOINT is requested.
         */
        private val FORCED_SETPOINT_VALUE: BigDecimal = BigDecimal("-32000")

        /** derive scan params from the given configuration */
        fun deriveFakeScanParams(config: DeviceConfiguration): EnumSet<FakeScanParam> {
            // The combined case must be checked first. For example, powered with NFC access type
            // gives {POWERED, READ_ONLY}. UNPOWERED and FORCED_SETPOINT are never derived.
            return when {
                config.isPowered && config.usesNfcAccessType() -> EnumSet.of(FakeScanParam.POWERED, FakeScanParam.READ_ONLY)
                config.isPowered -> EnumSet.of(FakeScanParam.POWERED)
                config.usesNfcAccessType() -> EnumSet.of(FakeScanParam.READ_ONLY)
                else -> EnumSet.noneOf(FakeScanParam::class.java)
            }
        }

        /**
         * Also requires the property to belong to this configuration, so foreign properties are
         * never reset.
         */
        private fun isNonEepromProperty(configuration: DeviceConfiguration, property: DeviceProperty) = configuration.containsProperty(property) && !property.accessMode.hasEepromAccess()
        private fun isNotOnDevice(property: DeviceProperty) = property.accessMode.isNotOnDevice
    }
}
