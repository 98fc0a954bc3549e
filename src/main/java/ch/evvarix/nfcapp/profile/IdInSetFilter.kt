package ch.evvarix.nfcapp.profile

/**
 * Filter descriptors by their ID (descriptors coming as [ProfileDescriptor]s).
 */
internal class IdInSetFilter(private val ids: Set<String>) : (ProfileDescriptor) -> Boolean {

    override fun invoke(descriptor: ProfileDescriptor): Boolean {
        // Exact membership test; an empty set rejects every descriptor.
        return descriptor.deviceProfileName in ids
    }
}
