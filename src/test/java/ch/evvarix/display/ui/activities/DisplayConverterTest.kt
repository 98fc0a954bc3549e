package ch.evvarix.display.ui.activities

import android.view.View
import android.widget.TextView
import app.gateway.ConverterFixture
import ch.evvarix.display.R
import converter.ZipConverter
import fielddevice.PanasonicFieldDevice
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The display reads a device through a BLE converter as it does through the phone's NFC. */
@RunWith(RobolectricTestRunner::class)
class DisplayConverterTest {

    @get:Rule
    val temp = TemporaryFolder()

    private fun DisplayActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun theDisplayConnectsToAConverterInReachAndReadsTheDeviceAtIt() {
        ConverterFixture.bluetoothOn()
        val converter = ZipConverter("C0:FF:EE:00:00:08", "ZIPBN-0008", 64)
        Robolectric.buildActivity(DisplayActivity::class.java).setup().use { controller ->
            ConverterFixture.advertise(converter, 1001)
            // Waits until the converter reports NFC on, since the connection to it comes
            // asynchronously after the advertisement.
            ConverterFixture.awaitMain { converter.nfcEnabled }
            assertEquals(true, converter.isConnected)

            ConverterFixture.placeAmsDevice(converter)
            val activity = controller.get()
            ConverterFixture.awaitMain { activity.reportGenerator.isRunning }

            // the tag reached the display as a new connection: its cyclic reads started on the converter's tag
            assertEquals(true, activity.reportGenerator.isRunning)
            assertEquals(true, activity.nfcConnectionManager.isConnected)
            // Cyclic reads are stopped while the activity still exists, before use closes it.
            activity.stopCyclicUpdates()
        }
        ConverterFixture.idle(0)
    }

    @Test
    fun aPoweredDeviceAtAConverterShowsItsRoomValues() = showsTheRoomValuesOfAUnitAt("C0:FF:EE:00:00:09") { converter, device ->
        // the room unit of the NFC tests, its values in the tag's EEPROM and its MP tunnel behind the converter
        ConverterFixture.placeAmsDevice(converter, 0x00FF72, device.eeprom().copyOfRange(12, 27))
    }

    @Test
    fun aPoweredDeviceAtAConvertersPanasonicChipShowsItsRoomValues() = showsTheRoomValuesOfAUnitAt("C0:FF:EE:00:00:0A") { converter, device ->
        // the chip has no version of its own: the display reads it through the unit's MP tunnel
        ConverterFixture.placePanasonicChip(converter, device.eeprom())
    }

    /**
     * Both ways of placing the unit must give the same screen: 22.5, 45, 600 and a good room
     * climate.
     */
    private fun showsTheRoomValuesOfAUnitAt(address: String, place: (ZipConverter, PanasonicFieldDevice) -> Unit) {
        DisplayFixture.addRoomDisplayProfile(temp.root)
        ConverterFixture.bluetoothOn()
        // The name ends in the address's last two characters, so C0:FF:EE:00:00:09 gives ZIPBN-09.
        val converter = ZipConverter(address, "ZIPBN-" + address.takeLast(2), 64)
        Robolectric.buildActivity(DisplayActivity::class.java).setup().use { controller ->
            ConverterFixture.advertise(converter, 1001)
            ConverterFixture.awaitMain { converter.nfcEnabled }

            val device = DisplayFixture.roomUnit()
            converter.tagDevice = device
            place(converter, device)
            val activity = controller.get()
            // Values come over the converter asynchronously, so this waits until the temperature
            // is shown before checking the rest.
            ConverterFixture.awaitMain { activity.text(R.id.txt_temperature) == "22.5" }

            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.control_view_container).visibility)
            assertEquals("22.5", activity.text(R.id.txt_temperature))
            assertEquals("45", activity.text(R.id.txt_humidity))
            assertEquals("600", activity.text(R.id.txt_co2))
            assertEquals(activity.getString(R.string.room_climate_state_good), activity.text(R.id.status_text))
            activity.stopCyclicUpdates()
        }
        ConverterFixture.idle(0)
    }
}
