/*
 * Pairs a UI profile with the warnings collected for it.
 */
package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.model.ui.UiProfile

data class UiProfileWithWarnings (

    val uiProfile: UiProfile,

    val warnings: List<ProfileWarning>
)
