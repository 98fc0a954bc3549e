package ch.evvarix.display.ui.activities

import app.gateway.ConverterFixture
import converter.ZipConverter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The display reads a device through a BLE converter as it does through the phone's NFC. */
@RunWith(RobolectricTestRunner::class)
class DisplayConverterTest {

    @Test
    fun theDisplayConnectsToAConverterInReachAndReadsTheDeviceAtIt() {
        ConverterFixture.bluetoothOn()
        val converter = ZipConverter("C0:FF:EE:00:00:08", "ZIPBN-0008", 64)
        Robolectric.buildActivity(DisplayActivity::class.java).setup().use { controller ->
            ConverterFixture.advertise(converter, 1001)
            ConverterFixture.awaitMain { converter.nfcEnabled }
            assertEquals(true, converter.isConnected)

            ConverterFixture.placeAmsDevice(converter)
            val activity = controller.get()
            ConverterFixture.awaitMain { activity.reportGenerator.isRunning }

            // the tag reached the display as a new connection: its cyclic reads started on the converter's tag
            assertEquals(true, activity.reportGenerator.isRunning)
            assertEquals(true, activity.nfcConnectionManager.isConnected)
            activity.stopCyclicUpdates()
        }
    }
}
