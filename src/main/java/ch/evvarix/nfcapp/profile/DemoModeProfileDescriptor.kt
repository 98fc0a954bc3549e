/*
 * Describes a profile offered in demo mode and resolves its display name, preferring a string
 * resource over the description.
 */
package ch.evvarix.nfcapp.profile

import android.content.Context

data class DemoModeProfileDescriptor(
    val id: String,
    val deviceDescription: String,
    val nameResource: Int?,
    val isPowered: Boolean,
    val source: DeviceProfile.Source,
    val headerVersion: Int,
    val dataVersion: Int
) {
    /**
     * Copies a ProfileDescriptor, using its device profile name as id; isPowered defaults to true.
     */
    constructor(from: ProfileDescriptor, isPowered: Boolean = true) : this(
        from.deviceProfileName, from.deviceDescription, from.demoModeProfileNameResource, isPowered, from.source,
        from.deviceHeaderVersion, from.deviceDataVersion
    )

    fun getName(context: Context): String = nameResource?.let { context.getString(it) } ?: deviceDescription
}
