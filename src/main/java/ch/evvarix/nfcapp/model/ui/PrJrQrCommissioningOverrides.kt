/*
 * Turns the raw name-to-text overrides into typed values keyed by the matching properties of a
 * device profile.
 */
package ch.evvarix.nfcapp.model.ui

import ch.evvarix.nfcapp.profile.DeviceProfile
import ch.evvarix.nfcapp.profile.DeviceProperty

data class PrJrQrCommissioningOverrides constructor(
    // <parameter name, value>
    val overrides: Map<String, String>,
) {
    /**
     * Fails fast. An unknown property name throws IllegalArgumentException, and any parse failure
     * becomes IllegalStateException naming the value and the property, so no partial map is
     * returned.
     */
    fun parseOverrides(deviceProfile: DeviceProfile): Map<DeviceProperty, Any?>  {
        return overrides.mapKeys { (propertyName, _) ->
            deviceProfile.getPropertyByName(propertyName) ?: throw IllegalArgumentException("Overrides reference unknown property '$propertyName'")
        }.mapValues { (property, value) ->
            try {
                property.type.parse(value)
            } catch (e: Exception) {
                throw IllegalStateException("Invalid value '$value' to override value of '${property.propertyName}'")
            }
        }
    }
}
