/*
 * Every property is a var, so an implementation must let the initial and edited configurations and
 * both profiles be replaced; applyNewValue takes only a non-null value, while getDisplayValue may
 * return null.
 */
package uimodel

import app.config.DeviceConfiguration
import ch.evvarix.nfcapp.model.ui.DisplayParameter
import ch.evvarix.nfcapp.model.ui.UiProfile
import ch.evvarix.nfcapp.profile.DeviceProfile

/** A configuration being edited through the display parameters of its UI profile. */
interface UiModel {
    var initialConfiguration: DeviceConfiguration
    var editedConfiguration: DeviceConfiguration
    var deviceProfile: DeviceProfile
    var uiProfile: UiProfile

    fun getDisplayValue(parameter: DisplayParameter): Any?
    fun isEditable(displayParameter: DisplayParameter): Boolean
    fun canReset(displayParameter: DisplayParameter): Boolean
    fun applyNewValue(displayParameter: DisplayParameter, newDisplayValue: Any)
}
