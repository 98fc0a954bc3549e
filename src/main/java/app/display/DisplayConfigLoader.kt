/*
 * Builds a demo device configuration. The factory finds a device profile by header and data
 * version, the profile is wrapped in a ConfigurationImpl with powered demo metadata, and its
 * properties are filtered against the display parameters' inputs.
 */
package app.display

import app.config.ConfigurationImpl
import ch.evvarix.nfcapp.model.config.MetaData
import ch.evvarix.nfcapp.profile.DeviceProfileFactory
import ch.evvarix.nfcapp.profile.DeviceProperty
import configuration.ConfigFlag
import app.config.DeviceConfiguration

/**
 * This class provides a demo display device configuration.
 */
class DisplayConfigLoader(private val deviceProfileFactory: DeviceProfileFactory) {

	/**
	 * A null list answers false, so a missing display configuration makes the filter reject every
	 * property.
	 */
	private fun List<DeviceProperty>?.containsProperty(deviceProperty: DeviceProperty) = this?.contains(deviceProperty) ?: false

	fun buildDisplayConfig(headerVersion: Int, dataVersion: Int): DeviceConfiguration {
		val deviceProfile = deviceProfileFactory.findDeviceProfileByVersion(headerVersion, dataVersion)
		val displayAppConfiguration = deviceProfileFactory.uiProfileFor(deviceProfile).displayAppConfiguration

		val displayDeviceConfig = ConfigurationImpl(deviceProfile)
		displayDeviceConfig.metaData = (
			MetaData.Builder().setPowered(true).addDeviceFeatures(
				setOf(ConfigFlag.IS_DEMO_DEVICE)
			).build()
		)
		// Null when the UI profile has no display configuration or parameter list.
		val displayProperties = displayAppConfiguration?.allParameters?.flatMap { displayParameter ->
			displayParameter.inputDeviceProperties
		}

		// Only properties used as input by the display parameters are kept
		displayDeviceConfig.resetProperties { deviceProperty ->
			displayProperties.containsProperty(deviceProperty)
		}

		return displayDeviceConfig
	}
}
