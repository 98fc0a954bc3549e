/*
 * A DeviceException for a partly applied configuration, listing the completed properties and an
 * error for each missing one.
 */
package app.connection

import ch.evvarix.nfcapp.profile.DeviceProperty

class IncompleteConfigurationException(
    e: Exception?,
    val completedProperties: List<DeviceProperty>,
    remedy: DeviceException.Remedy,
    val missingProperties: List<PropertyError> = emptyList()
) : DeviceException(e, remedy) {

    /**
     * Leaves both property lists empty.
     */
    constructor(e: Exception?, remedy: DeviceException.Remedy) : this(e, emptyList(), remedy)
}
