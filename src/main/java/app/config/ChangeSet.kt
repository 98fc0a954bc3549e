package app.config

import ch.evvarix.nfcapp.model.ui.DisplayParameter
import ch.evvarix.nfcapp.profile.DeviceProperty

/** The device values and display values that change together when one display value is set. */
data class ChangeSet(
    val deviceProperties: Map<DeviceProperty, Any?>,
    val displayParameters: HashMap<DisplayParameter, Any?>
)
