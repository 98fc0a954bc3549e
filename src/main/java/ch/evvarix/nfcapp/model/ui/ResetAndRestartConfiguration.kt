/*
 * Pairs an optional reset parameter and an optional restart parameter, each with an untyped value,
 * validated as a whole by a class-level constraint.
 */
package ch.evvarix.nfcapp.model.ui

import ch.evvarix.nfcapp.profile.validation.ValidResetAndRestartConfiguration

@ValidResetAndRestartConfiguration
data class ResetAndRestartConfiguration(
    val resetConfigurationParameter: DisplayParameter?,
    val resetConfigurationValue: Any?,
    val restartDeviceParameter: DisplayParameter?,
    val restartDeviceValue: Any?
)
