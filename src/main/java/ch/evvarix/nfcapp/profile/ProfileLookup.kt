package ch.evvarix.nfcapp.profile

/**
 * With duplicate IDs, findProfileById returns the first matching descriptor in list order.
 */
interface ProfileLookup {

    val isSelectable: Boolean

    // returns null when no id is given, selection is disabled or the id is "__none__"
    fun List<DemoModeProfileDescriptor>.findProfileById(id: String?) =
        id?.takeIf { isSelectable }
            ?.takeIf { it != "__none__" }
            ?.let { profileId -> firstOrNull { it.id == profileId } }

    companion object
}
