package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.model.ui.PoweredMode

/**
 * Lightweight interface for accessing all profile descriptors
 */
interface ProfileDescriptorSource {
    val profileDescriptors: List<ProfileDescriptor>

    val profileNames: List<String>
        get() = profileDescriptors.map { it.deviceProfileName }

    // by default, every profile is enabled
    /**
     * Function which should be used to check whether a profile is enabled.
     * By default, all profiles are enabled.
     */
    val isEnabled: (ProfileDescriptor) -> Boolean
        get() = { true }

    val enabledProfileDescriptors: List<ProfileDescriptor>
        get() = profileDescriptors.filter(isEnabled)

    /**
     * Filters with the same isEnabled predicate as enabledProfileDescriptors, so names come in the
     * same order.
     */
    val enabledProfileNames: List<String>
        get() = profileDescriptors.filter(isEnabled).map { it.deviceProfileName }

    /**
     * Only enabled profiles marked POWERED get a demo entry. The when must cover every
     * PoweredMode, so a new constant forces a choice here.
     */
    val demoModeProfileDescriptors: List<DemoModeProfileDescriptor>
        get() = enabledProfileDescriptors.flatMap { p ->
            when(p.simulateInDemoMode) {
                PoweredMode.POWERED -> listOf(DemoModeProfileDescriptor(p))
                PoweredMode.NO -> listOf()
            }
        }
}
