package device

/**
 * The version of a device: its NFC protocol version, the data header version (DHV) and the data version (DDV)
 * that select its profile.
 */
data class DeviceVersion(val protocolVersion: Int, val headerVersion: Int, val dataVersion: Int) {

    constructor(protocolVersion: Int, dhv: Byte, dataVersion: Int) : this(protocolVersion, dhv.toInt() and 0xFF, dataVersion)

    val dhv: Int get() = headerVersion

    override fun toString(): String =
        String.format("protocol %d, DHV 0x%02X, DDV 0x%06X", protocolVersion, headerVersion, dataVersion)

    companion object {
        @JvmStatic
        fun unknown() = DeviceVersion(0, 0, 0)
    }
}
