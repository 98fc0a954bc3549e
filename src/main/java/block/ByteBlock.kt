package block

import ch.evvarix.nfcapp.profile.DeviceProperty

/** A block of device memory starting at [offset], read and written property by property. */
interface ByteBlock {
    val offset: Int
    var bytes: ByteArray

    fun readValue(property: DeviceProperty): Any
    fun writeValue(property: DeviceProperty, value: Any?)
}
