package ch.evvarix.nfcapp.profile

/**
 * Orders profile descriptors by their device profile name.
 */
class ByIdComparator : Comparator<ProfileDescriptor> {

    /**
     * Natural string order, which is case-sensitive, so "Z" sorts before "a".
     */
    override fun compare(first: ProfileDescriptor, second: ProfileDescriptor): Int {
        return compareValues(first.deviceProfileName, second.deviceProfileName)
    }
}
