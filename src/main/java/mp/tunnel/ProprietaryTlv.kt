package mp.tunnel

import ch.ergon.android.util.ByteUtils
import nfc.eeprom.SectorAndPage

/**
 * Proprietary TLV to provide page addresses where the MP config section can be found on the device.
 */
class ProprietaryTlv(raw: ByteArray) {
    val startPage: Int
    val blocks: List<SectorAndPage>

    /**
     * Creates a proprietary TLV from raw data.
     *
     * @param raw the complete TLV including the type and length bytes.
     * @throws MpTunnelException if the TLV is too short
     */
    init {
        // Byte 0 is the type, byte 1 the length and byte 2 the start page; block addresses begin
        // at index 3.
        if (raw.size < 4) throw MpTunnelException("Proprietary Acme TLV is too short (" + raw.size + "). It must contain at least one data block page address.")
        startPage = ByteUtils.toUnsignedInt(raw[2])
        // Each block is an unsigned sector and page pair. For example, a 7-byte TLV gives blocks
        // from (raw[3], raw[4]) and (raw[5], raw[6]).
        blocks = (3 until raw.size step 2)
                .map { i: Int ->
                    SectorAndPage(
                            ByteUtils.toUnsignedInt(raw[i]),
                            ByteUtils.toUnsignedInt(raw[i + 1]))
                }
    }

    companion object
}
