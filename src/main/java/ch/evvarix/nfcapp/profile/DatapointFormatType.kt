/*
 * Lists the supported datapoint format types keyed by their MIME-style identifier, and
 * fromIdentifier resolves an identifier by exact match or throws ProfileLoadException.
 */
package ch.evvarix.nfcapp.profile

/**
 * requiredLength is null for FIXPOINT, BINARY, ENUM and BITMASK, which declare no fixed length.
 */
enum class DatapointFormatType constructor(val identifier: String, val requiredLength: Int? = null) {

    FIXPOINT("application/vnd.evvarix.fixpt"),
    SERIAL("application/vnd.evvarix.serialnumber", 7),
    BINARY("application/vnd.evvarix.b64binary"),
    FIRMWARE_VERSION("application/vnd.evvarix.firmwareversion", 5),
    IP_ADDRESS("application/vnd.evvarix.ip", 4),
    MAC_ADDRESS("application/vnd.evvarix.macaddress", 6),
    ENUM("application/vnd.evvarix.enum"),
    BITMASK("application/vnd.evvarix.bitmask");

    companion object {

        fun fromIdentifier(identifier: String): DatapointFormatType {
            for (dft in values()) {
                if (dft.identifier == identifier) {
                    return dft
                }
            }
            throw ProfileLoadException("Unknown format type: $identifier")
        }

    }
}
