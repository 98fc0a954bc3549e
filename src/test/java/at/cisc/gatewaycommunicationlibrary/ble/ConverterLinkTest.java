/*
 * Tests the gateway BLE library's central controller against a simulated ZipConverter on
 * Robolectric's Bluetooth shadows. Each test starts from a new controller. Its connection callback
 * records the discovered list, the connected peripheral and a disconnect, and connects to each
 * peripheral the library proposes. The tests cover scanning, metadata and tag-type reports, and
 * chunked EEPROM reads and writes. They also cover firmware and BLE updates, which run on a worker
 * thread while the main looper is stepped. The last test maps converter, CRC, chip and
 * frame-length errors to typed exceptions.
 */
package at.cisc.gatewaycommunicationlibrary.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.pm.PackageManager;
import android.os.Looper;

import at.cisc.gatewaycommunicationlibrary.acl.BLECentralController;
import at.cisc.gatewaycommunicationlibrary.acl.BLEPeripheral;
import at.cisc.gatewaycommunicationlibrary.acl.BLESoftwareBundle;
import at.cisc.gatewaycommunicationlibrary.acl.GatewaySoftwareBundle;
import at.cisc.gatewaycommunicationlibrary.acl.Metadata;
import at.cisc.gatewaycommunicationlibrary.acl.ScanMode;
import at.cisc.gatewaycommunicationlibrary.acl.WriteBlock;
import at.cisc.gatewaycommunicationlibrary.acl.exception.BLECommunicationException;
import at.cisc.gatewaycommunicationlibrary.acl.exception.ConverterException;
import at.cisc.gatewaycommunicationlibrary.acl.exception.NFCChipException;
import at.cisc.gatewaycommunicationlibrary.ble.impl.BLECentralControllerImpl;
import at.cisc.gatewaycommunicationlibrary.ble.ota.OtaUpdater;
import at.cisc.gatewaycommunicationlibrary.utils.ByteUtils;

import converter.ZipConverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ConverterLinkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The 80 comes back as the battery level, both in the scan list and in the metadata.
     */
    private final ZipConverter converter = new ZipConverter("C0:FF:EE:00:00:01", "ZIPBN-0042", 80);
    private final List<BLEPeripheral> discovered = new ArrayList<>();
    /**
     * Replaced on each connection; after a BLE update the converter returns as a different
     * peripheral object, which the update test checks.
     */
    private BLEPeripheral connected;
    private boolean disconnected;
    private BLECentralControllerImpl central;

    @Before
    public void setUp() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the library keeps its controller and updater as singletons: start each test from a new controller
        Constructor<BLECentralControllerImpl> create = BLECentralControllerImpl.class.getDeclaredConstructor();
        create.setAccessible(true);
        Field instance = BLECentralControllerImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // set with null writes the static field; the new instance comes from the private
        // constructor made accessible above.
        instance.set(null, create.newInstance());
        // rebootMode is state kept in the updater singleton, so it is cleared along with the
        // controller.
        OtaUpdater.getInstance().rebootMode = null;
        central = BLECentralControllerImpl.getInstance();
        central.registerConnectionCallback(new BLECentralController.BluetoothLEConnectionCallback() {
            @Override public void onDidConnectPeripheral(BLEPeripheral peripheral) { connected = peripheral; }
            @Override public void onDidDisconnectPeripheral() { disconnected = true; }
            // Each report carries the whole current list, so the list is replaced rather than
            // added to.
            @Override public void onDiscoverPeripherals(ArrayList<BLEPeripheral> peripherals, BLEPeripheral nearest) {
                discovered.clear();
                discovered.addAll(peripherals);
            }
            @Override public void onTryToReconnectPeripheral() { }
            // Accepting every proposed peripheral at once is what lets connect() succeed from a
            // scan and one advert.
            @Override public void onWillConnectPeripheral(BLEPeripheral peripheral) { central.tryToConnectPeripheral(peripheral); }
        });
        central.attachTo(app);
    }

    private static BluetoothLeScanner scanner() {
        return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private BLEPeripheral connect() {
        // APPROXIMATION mode connects after one advert at -40, whereas the SELECTION scan in the
        // first test only lists the converter.
        central.beginScanning(ScanMode.APPROXIMATION);
        converter.advertise(scanner(), -40);
        idle(500);
        assertNotNull("connected", connected);
        return connected;
    }

    @Test
    public void scanListsConverterWithNameAndBattery() {
        central.beginScanning(ScanMode.SELECTION);
        converter.advertise(scanner(), -80);
        // Two adverts 1100 ms of looper time apart are sent because a single advert does not yet
        // produce the list.
        idle(1100);
        converter.advertise(scanner(), -80);

        assertEquals(1, discovered.size());
        // Only the part of ZIPBN-0042 from the dash on is listed.
        assertEquals("-0042", discovered.get(0).getName());
        assertEquals(80, discovered.get(0).getMetadata().getBatteryLevel());
        assertFalse(converter.isConnected());
    }

    @Test
    public void connectReadsMetadataAndDisconnects() {
        Metadata metadata = connect().getMetadata();

        // The identifier is reported separately from the advertised name.
        assertEquals("GW-0001", metadata.getIdentifier());
        assertEquals("C0:FF:EE:00:00:01", metadata.getMacAddress());
        assertEquals(80, metadata.getBatteryLevel());
        assertEquals(Metadata.GatewayFirmwareUpdate.NO_FIRMWARE_UPDATE_REQUIRED, metadata.getGatewayFirmwareUpdateFlag());
        assertEquals(Metadata.BLESoftwareUpdate.NO_BLE_UPDATE_REQUIRED, metadata.getBleSoftwareUpdateFlag());

        List<Character> tagTypes = new ArrayList<>();
        central.registerCommunicationCallback(new BLECentralController.BluetoothLECommunicationCallback() {
            @Override public void onBatteryLevelChanged(int batteryLevel) { }
            @Override public void onNFCTagTypeChanged(char newType) { tagTypes.add(newType); }
        });
        // The tag type reaches the communication callback without idling, as a single 'N'.
        converter.placeTag('N', new byte[] {1}, new byte[16]);
        assertEquals(Collections.singletonList('N'), tagTypes);

        central.disconnectPeripheral();
        idle(100);
        // Both sides must agree: the callback saw the disconnect and the simulated converter no
        // longer counts itself connected.
        assertTrue(disconnected);
        assertFalse(converter.isConnected());
    }

    @Test
    public void writesAndReadsTheTagEepromThroughTheConverter() throws Exception {
        BLEPeripheral peripheral = connect();
        // An 'A' tag with a seven-byte UID and a 256-byte EEPROM, enough room for 120 bytes at
        // address 16.
        converter.placeTag('A', new byte[] {4, 1, 2, 3, 4, 5, 6}, new byte[256]);
        byte[] data = new byte[120];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;

        // a 130-byte request frame goes out in 50-byte chunks
        assertTrue(peripheral.writeEeprom(Collections.singletonList(new WriteBlock(data, 16))));

        // Reading the same 120 bytes back from address 16 shows the chunked write arrived whole
        // and in order.
        assertArrayEquals(data, peripheral.readEeprom((short) 16, (short) 120));
        assertArrayEquals(new byte[] {4, 1, 2, 3, 4, 5, 6}, peripheral.requestNFCTagUUID());
    }

    @Test
    public void updatesTheFirmwareOfALegacyConverter() throws Exception {
        // With this firmware version, the metadata must flag a gateway update, as the next assert
        // checks.
        converter.firmwareVersion = "1.1.0";
        BLEPeripheral peripheral = connect();
        assertEquals(Metadata.GatewayFirmwareUpdate.FIRMWARE_UPDATE_REQUIRED, peripheral.getMetadata().getGatewayFirmwareUpdateFlag());
        byte[] firmware = new byte[300];
        // Multiplying by 7 gives a varied pattern, so a dropped or shifted byte shows in the
        // comparison.
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i * 7);

        // Called on the test thread here; the BLE updates below need a worker thread because the
        // looper must be stepped while they wait.
        assertTrue(peripheral.updateGatewaySoftware(new GatewaySoftwareBundle(firmware, new BLESoftwareBundle(null, null))));

        assertArrayEquals(firmware, converter.firmware);
    }

    @Test
    public void updatesTheBleStackAndAppInUpdateMode() throws Exception {
        // Stack and app versions, comma-separated; the asserts below read them back as the stack
        // and app versions once updated.
        converter.bleVersion = "2.0.0.0,0.9.0";
        BLEPeripheral peripheral = connect();
        assertEquals(Metadata.BLESoftwareUpdate.BLE_STACK_UPDATE_REQUIRED, peripheral.getMetadata().getBleSoftwareUpdateFlag());

        // Both a stack image (part 1) and an app image (part 2) are sent.
        FutureTask<Boolean> update = updateSoftware(peripheral, bleImage(1, "2.1.1.0"), bleImage(2, "1.0.0"));
        // Done when the update thread has finished and the callback holds a peripheral other than
        // the one updated, that is, after reconnecting.
        runUntil(() -> update.isDone() && connected != peripheral);

        assertTrue("update ended", update.isDone());
        assertTrue(update.get());
        // back in normal mode, the converter is connected again with its new versions
        assertNotSame(peripheral, connected);
        assertEquals("2.1.1.0", connected.getMetadata().getBleStackVersion());
        assertEquals("1.0.0", connected.getMetadata().getBleAppVersion());
        assertEquals(Metadata.BLESoftwareUpdate.NO_BLE_UPDATE_REQUIRED, connected.getMetadata().getBleSoftwareUpdateFlag());
    }

    @Test
    public void aBrokenBleImageLeavesTheConverterInUpdateMode() throws Exception {
        // The stack is already at the version the other test installs, so only the app image is
        // sent and the stack is null.
        converter.bleVersion = "2.1.1.0,0.9.0";
        BLEPeripheral peripheral = connect();
        byte[] app = bleImage(2, "1.0.0");
        // With the 5-byte version "1.0.0", the program occupies bytes 7 to 126, so flipping a bit
        // in byte 40 makes the stored CRC-16 wrong.
        app[40] ^= 0x10;

        // the library ends when the image is sent; the converter refuses it at OTA end and does not come back in normal mode
        FutureTask<Boolean> update = updateSoftware(peripheral, null, app);
        runUntil(update::isDone);
        assertTrue("update ended", update.isDone());
        // Cleared so the wait below sees only a scan result that comes after the update, as
        // runUntil advertises while the converter is unconnected.
        discovered.clear();
        runUntil(() -> !discovered.isEmpty());

        // No reconnection happened: connected is still the peripheral from before the update.
        assertSame(peripheral, connected);
        // The name _OTA and the DFU flag show the converter advertising in update mode.
        assertEquals("_OTA", discovered.get(0).getName());
        assertTrue(discovered.get(0).getMetadata().isDfuModeActive());
    }

    /** A BLE image as the converter takes it: [part: 1 stack, 2 app][version][0][program][CRC-16 of all before it]. */
    private static byte[] bleImage(int part, String version) {
        byte[] text = version.getBytes(StandardCharsets.UTF_8);
        // Size is one part byte, the version text, one zero byte, 120 program bytes and a 2-byte
        // CRC; for "1.0.0" that is 1 + 5 + 1 + 120 + 2 = 129.
        ByteBuffer image = ByteBuffer.allocate(2 + text.length + 120 + 2).put((byte) part).put(text).put((byte) 0);
        for (int i = 0; i < 120; i++) image.put((byte) (i * 13));
        // The CRC covers only the bytes put so far (up to position); putShort writes it big-endian
        // into the last two bytes.
        return image.putShort(ByteUtils.calculateCRC16(Arrays.copyOf(image.array(), image.position()))).array();
    }

    /** The library waits for the update's end on the calling thread while its steps run on the main looper. */
    private static FutureTask<Boolean> updateSoftware(BLEPeripheral peripheral, byte[] stack, byte[] app) {
        // The library blocks the calling thread until the update ends, so the update runs on its
        // own thread while the test thread steps the looper.
        FutureTask<Boolean> update = new FutureTask<>(() ->
                peripheral.updateGatewaySoftware(new GatewaySoftwareBundle(new byte[0], new BLESoftwareBundle(stack, app))));
        Thread thread = new Thread(update);
        // A daemon thread cannot keep the JVM alive if an update never ends.
        thread.setDaemon(true);
        thread.start();
        return update;
    }

    /** Runs the main looper 100 ms a step, the converter advertising while no central holds it, until done (at most 200 steps). */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 200 steps of 100 ms looper time, about 20 s, each with 10 ms of real time for
        // the library's own threads.
        for (int step = 0; step < 200 && !done.getAsBoolean(); step++) {
            // Re-advertising whenever no central holds the converter lets the library find it
            // again after a reboot or in update mode.
            if (!converter.isConnected()) converter.advertise(scanner(), -40);
            idle(100);
            Thread.sleep(10);
        }
    }

    @Test
    public void responsesSplitOverNotificationsAreJoined() throws Exception {
        BLEPeripheral peripheral = connect();
        byte[] image = new byte[256];
        // Bytes 255 down to 0 make every position distinct, so a wrong offset or a misjoined chunk
        // shows.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (255 - i);
        converter.placeTag('N', new byte[] {1}, image);

        // 20-byte notifications: the first ends inside the CRC (15), the CRC splits over two (35), many chunks (200)
        for (int length : new int[] {15, 35, 200}) {
            byte[] expected = new byte[length];
            // A read at address 2 is expected to return the image from byte 8 on.
            System.arraycopy(image, 8, expected, 0, length);
            assertArrayEquals("length " + length, expected, peripheral.readEeprom((short) 2, (short) length));
        }
    }

    @Test
    public void converterErrorsBecomeExceptions() throws Exception {
        BLEPeripheral peripheral = connect();

        // No tag has been placed yet, so requesting its UUID fails with the UUID read error code.
        ConverterException noTag = expect(ConverterException.class, peripheral::requestNFCTagUUID);
        assertEquals(ConverterException.NFC_TAG_UUID_READ_ERROR, noTag.getErrorCode());

        // Only the next response is corrupted, so the CRC error hits enableNFC alone and later
        // calls work normally.
        converter.corruptNextResponse = true;
        ConverterException crc = expect(ConverterException.class, peripheral::enableNFC);
        assertEquals(ConverterException.WRONG_BLE_PACKET_CRC, crc.getErrorCode());

        converter.placeTag('A', new byte[] {1}, new byte[64]);
        // Reading 8 bytes at 15 from this AMS tag yields status word 0x6B00, which is reported as
        // an AMS chip exception.
        NFCChipException chip = expect(NFCChipException.class, () -> peripheral.readEeprom((short) 15, (short) 8));
        assertEquals(NFCChipException.AMS_EXCEPTION, chip.getType());
        assertEquals((short) 0x6B00, chip.getStatusWord());

        // frames above 2048 bytes are refused before anything is sent
        List<WriteBlock> tooLong = Collections.singletonList(new WriteBlock(new byte[2100], 0));
        // 2100 data bytes alone already exceed the 2048-byte frame limit, so the write fails with
        // the frame-length code.
        BLECommunicationException refused = expect(BLECommunicationException.class, () -> peripheral.writeEeprom(tooLong));
        assertEquals(BLECommunicationException.MAX_FRAME_LENGTH_ERROR, refused.getErrorCode());
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Returns the exception if it is of the expected type and rethrows any other; if no exception
     * is thrown, the test fails with AssertionError.
     */
    private static <T extends Exception> T expect(Class<T> type, Call call) throws Exception {
        try {
            call.run();
        } catch (Exception e) {
            if (type.isInstance(e)) return type.cast(e);
            throw e;
        }
        throw new AssertionError("expected " + type.getSimpleName());
    }
}
