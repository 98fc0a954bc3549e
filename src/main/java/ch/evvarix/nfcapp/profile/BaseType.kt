/*
 * Maps profile base-type identifiers to enum constants, scanning all constants in order and
 * throwing ProfileLoadException when none matches.
 */
package ch.evvarix.nfcapp.profile

/**
 * Defined base types.
 */
enum class BaseType(private val identifier: String) {

    INT("int"),
    REAL("real"),
    BOOL("bool"),
    TEXT("text");

    companion object {

        @Throws(ProfileLoadException::class)
        fun fromIdentifier(identifier: String): BaseType {
            // Matching is exact and case-sensitive, so "INT" or " int" throws.
            for (t in values()) {
                if (t.identifier == identifier) {
                    return t
                }
            }
            throw ProfileLoadException("Unknown base type: $identifier")
        }
    }
}
