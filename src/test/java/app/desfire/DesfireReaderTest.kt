/*
 * Drives DesfireReader against a simulated DESFire card, resolving the tag from the device's NFC
 * intent and connecting it as a real scan would. One test reads the version and EEPROM, changes a
 * byte, writes it and reads it back. The other shows that a card lacking the application makes the
 * EEPROM read fail with IOException.
 */
package app.desfire

import eeprom.EepromData
import fielddevice.DesfireFieldDevice
import mp.tunnel.IntentTagResolver
import mp.tunnel.MpTunnel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class DesfireReaderTest {
    private val uid = byteArrayOf(0x04, 0x51, 0x62, 0x73, 0x01, 0x02, 0x03)

    private fun connect(device: DesfireFieldDevice) = DesfireReader(MpTunnel()).apply {
        val tag = IntentTagResolver().resolveTag(device.nfcIntent())
        tag.connect()
        connect(tag)
    }

    @Test
    fun readsVersionAndEepromAndWritesItBack() {
        val device = DesfireFieldDevice(uid, 0x000105, 0x0203, true).eeprom(0, 0x11, 0x22).eeprom(2000, 0x33)
        val reader = connect(device)

        val version = reader.readDeviceInfo()
        assertEquals(0x000105, version.dhv)
        val eeprom = reader.readEeprom()
        // Only the first 2021 bytes are compared; copyOf pads with zeros if either array is
        // shorter.
        assertArrayEquals(device.eeprom().copyOf(2021), eeprom.data.copyOf(2021))

        // also changes the read array itself, so changed and eeprom.data are the same array when
        // both go to writeEeprom.
        val changed = eeprom.data.also { it[1] = 0x44 }
        reader.writeEeprom(eeprom, EepromData(changed))
        assertEquals(0x44.toByte(), device.eeprom()[1])
        assertEquals(0x44.toByte(), reader.readEeprom().data[1])
    }

    @Test
    fun aCardWithoutTheApplicationIsNotRead() {
        val reader = connect(DesfireFieldDevice(uid, 1, 1, false))
        // The card was built with its last flag false, and the read is expected to fail rather
        // than return data.
        assertThrows(IOException::class.java) { reader.readEeprom() }
    }
}
