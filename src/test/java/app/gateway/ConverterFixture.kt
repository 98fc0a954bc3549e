package app.gateway

import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Looper
import at.cisc.gatewaycommunicationlibrary.ble.impl.BLECentralControllerImpl
import at.cisc.gatewaycommunicationlibrary.ble.ota.OtaUpdater
import converter.ZipConverter
import mp.tunnel.Crc32Util
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Shared by the converter tests: Bluetooth LE on, a converter in reach, an AMS device at it. */
internal object ConverterFixture {

    /** Bluetooth LE present and on; the library keeps its controller and updater as singletons: start from new ones. */
    fun bluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The private singleton field is replaced through reflection, so no connection or scan
        // state carries over from an earlier test.
        BLECentralControllerImpl::class.java.getDeclaredField("instance").apply { isAccessible = true }
            .set(null, BLECentralControllerImpl::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance())
        // The updater stays the same singleton, so its reboot mode is cleared by hand.
        OtaUpdater.getInstance().rebootMode = null
    }

    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * A converter in reach advertises twice: the first advert only gives its charging state. The scanner lists
     * at most once a second, on the real clock.
     */
    fun advertise(converter: ZipConverter, realMillis: Long) {
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        converter.advertise(scanner, -70)
        // A real sleep, not idle: the scanner's once-a-second limit runs on the real clock, so the
        // second advert must come realMillis later.
        Thread.sleep(realMillis)
        converter.advertise(scanner, -70)
        // Lets the main looper deliver the scan results.
        idle(500)
    }

    /**
     * An AMS tag whose EEPROM holds the 84 data bytes (CRC-32 last) of the built-in profile's layout from address 16,
     * under [dataVersion]; [values] from 64 on (room temperature 0x0898).
     */
    fun placeAmsDevice(converter: ZipConverter, dataVersion: Int = 0xFFFF72, values: ByteArray = byteArrayOf(0x08, 0x98.toByte())) {
        converter.headerVersion = 4
        converter.dataVersion = dataVersion
        converter.dataStart = 16
        converter.dataLength = 84
        // Data offset 64 is EEPROM address 80, since the data starts at 16.
        val data = ByteArray(84).also { values.copyInto(it, 64) }
        // The CRC-32 of data bytes 0..79 goes into 80..83, the last four of the 84.
        Crc32Util.writeCrc(data, 80, 0, 79)
        // The image holds 16 bytes before the data, the 84 data bytes and 28 after, 128 in all.
        converter.placeTag('A', byteArrayOf(4, 0x51, 0x62, 0x73), ByteArray(16) + data + ByteArray(28))
    }

    /**
     * An NXP tag (NTAG I2C plus 2k, two 1 KB sectors): from page 4 the TLV area, the config bytes (protocol 2, header
     * length 4) and one data block (DHV 5, DDV 1, 72 bytes ending in their CRC-32); room temperature 0x0898 at 64.
     */
    fun placeNxpDevice(converter: ZipConverter) {
        val data = ByteArray(72).also { it[64] = 0x08; it[65] = 0x98.toByte() }
        // The CRC-32 of bytes 0..67 goes into 68..71, the last four of the 72.
        Crc32Util.writeCrc(data, 68, 0, 67)
        // Two 1 KB sectors; page 4 is byte 16 at 4 bytes per page, where the TLV area and the data
        // start.
        val image = ByteArray(2048)
        (byteArrayOf(3, 0, 0xFE.toByte(), 2, 4, 0, 0, 0, 5, 1, 0, 72) + data).copyInto(image, 16)
        converter.placeTag('N', byteArrayOf(4, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66), image)
    }

    /** A Panasonic chip: its 119 data bytes (CRC-32 of bytes 4..118 first) at address 52; by default room temperature 0x0898 at 64. */
    fun placePanasonicChip(converter: ZipConverter, data: ByteArray = ByteArray(119).also { it[12] = 0x08; it[13] = 0x98.toByte(); Crc32Util.writeCrc(it, 0, 4, 118) }) {
        // The image holds 52 leading bytes, the 119 data bytes and 85 after, 256 in all; data byte
        // 12 is address 64.
        converter.placeTag('B', byteArrayOf(0x11, 0x22, 0x33, 0x44), ByteArray(52) + data + ByteArray(85))
    }

    /** Lets the main looper and the library's threads work until [done] holds (at most 2 s). */
    fun awaitMain(done: () -> Boolean) {
        // 200 rounds of 10 ms real sleep, about 2 s. The library's threads run on the real clock,
        // the main looper only when idled.
        for (i in 1..200) {
            if (done()) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
