/*
 * Returns the toString label of the profile at the index captured at construction, reading the
 * current list through profilesOf on every call.
 */
package ch.evvarix.display.ui.activities

import M.v1_2

internal class ItemLabelMapper(
    private val index: Int,
    private val profiles: v1_2<List<SettingsActivity.ProfileOption>>
) : (Int) -> String {
    override fun invoke(p1: Int): String {
        return profilesOf(profiles)[index].toString()
    }
}
