/*
 * Handles picking a profile by position. It first passes the profile at that index to onSelect,
 * then stores the profile at the same index in the selected holder.
 */
package ch.evvarix.display.ui.activities

import M.r0_2
import M.v1_2

internal class ItemSelectHandler(
    private val onSelect: (SettingsActivity.ProfileOption) -> Unit,
    private val profiles: v1_2<List<SettingsActivity.ProfileOption>>,
    private val selected: r0_2<SettingsActivity.ProfileOption>
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        onSelect(profilesOf(profiles)[p1])
        selectProfile(selected, profilesOf(profiles)[p1])
    }
}
