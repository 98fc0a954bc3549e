package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.evvarix_devices.R
import ch.evvarix.nfcapp.model.ui.PoweredMode

/**
 * The profiles shipped in the app's assets (profiles/): each device profile PROFILE_DDV_<dhv>_<ddv>.xml with its .yaml.
 */
class BuiltInProfileDescriptorSource : ProfileDescriptorSource {
    override val profileDescriptors: List<ProfileDescriptor> = listOf(
        ProfileDescriptor(
            "PROFILE_DDV_04_FFFF72.xml", DeviceProfile.Source.BUILT_IN, "Room display",
            0x04, 0xFFFF72, listOf(), PoweredMode.POWERED, R.string.demo_profile_room_display
        )
    )
}
