/*
 * Holds optional settings for a simple commissioning workflow, checked as a whole by the
 * class-level validation annotation; omitted group, property-set and picture fields stay null,
 * while omitted strings and sets default to empty.
 */
package ch.evvarix.nfcapp.model.ui

import ch.evvarix.nfcapp.profile.validation.ValidSimpleCommissioningConfiguration

import marker.Marker

@Marker
@ValidSimpleCommissioningConfiguration
data class SimpleCommissioningWorkflowConfiguration(
    val displayParameterGroups: List<List<DisplayParameter>>? = null,
    val devicePropertiesEnforcedToBeEqualBetweenSourceAndTarget: Set<String>? = null,
    val successPicture: String? = null,
    val successMessageNameDeviceProperty: String = "",
    val successMessageSerialNumberDeviceProperty: String = "",
    val excludeDisplayParameters: Set<DisplayParameter> = emptySet(),
    val overriddenDeviceProperties: Set<String> = emptySet(),
)
