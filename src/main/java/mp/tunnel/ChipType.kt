/*
 * Chip kinds that the NFC reader-writer reports through its mpState.
 */
package mp.tunnel

enum class ChipType {
    PANASONIC, AMS, NXP, NXP_DESFIRE, UNKNOWN
}
