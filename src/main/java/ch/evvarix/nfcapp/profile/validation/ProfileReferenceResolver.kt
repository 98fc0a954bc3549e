package ch.evvarix.nfcapp.profile.validation

import ch.evvarix.nfcapp.model.ui.UiProfile

/**
 * Interface to be able to resolve a ui profile by its header and data version.
 */
interface ProfileReferenceResolver {
    /**
     * Looks up another UI profile that the one being validated refers to by version pair.
     */
    fun resolve(headerVersion: Int, dataVersion: Int): UiProfile
}
