/*
 * Bundles a device profile, its UI profile and any collected load warnings.
 */
package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.model.ui.UiProfile

data class ProfilePairWithWarnings(
    val deviceProfile: DeviceProfile,
    val uiProfile: UiProfile,
    val profileWarnings: List<ProfileWarning>
)
