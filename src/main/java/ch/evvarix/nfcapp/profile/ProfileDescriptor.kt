/*
 * Holds the identifying and display facts of one profile without keeping the full profile. The
 * secondary constructor takes these facts from a DeviceProfile and an optional UiProfile. Without
 * a UiProfile, the description is empty and demo simulation is PoweredMode.NO. The subprofiles are
 * copied with toList, and the demo-mode name resource is always null.
 */
package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.model.ui.PoweredMode
import ch.evvarix.nfcapp.model.ui.UiProfile
import ch.evvarix.nfcapp.profile.DeviceProfile.Source

/**
 * Lightweight profile descriptor used for enumerating and identifying profiles
 */
data class ProfileDescriptor(
    val deviceProfileName: String,
    val source: Source,
    val deviceDescription: String,
    val deviceHeaderVersion: Int,
    val deviceDataVersion: Int,
    private val subprofiles: List<DataProfileId>,
    val simulateInDemoMode: PoweredMode,
    val demoModeProfileNameResource: Int?
) {

    private val isVersionOne = deviceHeaderVersion == 1 && deviceDataVersion == 1

    companion object {}

    constructor(deviceProfile: DeviceProfile, uiProfile: UiProfile?) : this(
        deviceProfile.name,
        deviceProfile.source,
        uiProfile?.deviceDescription ?: "",
        deviceProfile.headerVersion,
        deviceProfile.dataVersion,
        deviceProfile.subprofiles.toList(),
        uiProfile?.simulateInDemoMode ?: PoweredMode.NO,
        null,
    )
}
