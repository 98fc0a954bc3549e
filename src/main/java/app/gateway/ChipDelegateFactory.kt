/*
 * Picks the chip-specific delegate for a connected tag from its chip type. Every NXP delegate
 * receives the one reader-writer passed to this factory, while the other types get only the tag's
 * peripheral.
 */
package app.gateway

import mp.tunnel.ChipType
import nfc.eeprom.TunnelEepromDevice

class ChipDelegateFactory(private val nxpReaderWriter: TunnelEepromDevice) {

    fun createChipDelegate(tag: ConnectedNfcTag): NfcChipDelegate {
        return when (tag.nfcType) {
            ChipType.PANASONIC -> PanasonicChipDelegate(tag.blePeripheral)
            ChipType.AMS -> BleEepromDevice(tag.blePeripheral)
            ChipType.NXP -> NxpChipDelegate(nxpReaderWriter, MemoryAccess(tag.blePeripheral))
            else -> throw UnsupportedOperationException("Unsupported nfc tag type ${tag.nfcType}")
        }
    }
}
