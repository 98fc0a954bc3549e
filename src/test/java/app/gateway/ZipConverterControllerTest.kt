/*
 * Builds the display app's objects by hand: profiles, the MP tunnel, one tag handler per chip kind
 * and the connection manager. It then wires a ZipConverterController to a fresh BLE central and a
 * simulated converter. The tests check three things. A selection scan lists the converter with
 * name and battery without connecting. A targeted converter is connected with NFC enabled, so a
 * tag placed on it lets the manager connect and read a configuration. NXP and Panasonic images on
 * the converter are read, changed, written and read back through NfcMpDevice.
 */
package app.gateway

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Handler
import android.os.Looper
import ams.AmsDevice
import app.codes.CodeRegistry
import app.connection.CloudEventLoggingSettings
import app.connection.ConnectionSettings
import app.desfire.DesfireReaderProvider
import app.tunnel.MpTunnelHelper
import at.cisc.gatewaycommunicationlibrary.acl.BLEPeripheral
import at.cisc.gatewaycommunicationlibrary.acl.ScanMode
import at.cisc.gatewaycommunicationlibrary.ble.impl.BLECentralControllerImpl
import ch.ergon.android.util.saf.SafTools
import ch.evvarix.nfcapp.analytics.AssistantEventLogEventHandler
import ch.evvarix.nfcapp.model.config.ConfigurationFactory
import ch.evvarix.nfcapp.model.ui.UiDataRegistry
import ch.evvarix.nfcapp.model.ui.UnitTranslationProvider
import ch.evvarix.nfcapp.profile.BuiltInProfileDescriptorSource
import ch.evvarix.nfcapp.profile.DeviceProfileFactory
import ch.evvarix.nfcapp.profile.DeviceProfileParser
import ch.evvarix.nfcapp.profile.DeviceProfileReaderProvider
import ch.evvarix.nfcapp.profile.DevicePropertyFilter
import ch.evvarix.nfcapp.profile.ImportScanner
import ch.evvarix.nfcapp.profile.PreferencesProfileResource
import ch.evvarix.nfcapp.profile.ProfileFileSource
import ch.evvarix.nfcapp.profile.ProfileLoader
import ch.evvarix.nfcapp.profile.ProfileModificationTracker
import ch.evvarix.nfcapp.profile.UiProfileReader
import ch.evvarix.nfcapp.profile.UiProfileRegistry
import ch.evvarix.nfcapp.profile.validation.ProfileValidator as ValidationService
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.fasterxml.jackson.datatype.guava.GuavaModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import converter.ZipConverter
import device.DeviceVersion
import eeprom.EepromData
import mp.tunnel.ChipType
import mp.tunnel.ConnectionProviderFactory
import mp.tunnel.DeviceConnectionFactory
import mp.tunnel.IntentTagResolver
import mp.tunnel.MpLogin
import mp.tunnel.MpMessageProviderFactory
import mp.tunnel.MpTunnel
import mp.tunnel.NfcConnectionManager
import mp.tunnel.PropertyEncoder
import mp.tunnel.ProtocolFactory
import mp.tunnel.SessionFactory
import mp.tunnel.TagHandlerSelector
import mp.tunnel.TagSessionProvider
import nfc.eeprom.TunnelEepromDevice
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import mp.tunnel.NfcConnectionManagerTest
import panasonic.PanasonicReader
import script.lint.JavascriptMetadata
import java.math.BigDecimal
import java.nio.ByteBuffer
import javax.validation.Validation

/** The converter jobs of the display app: ZipConverterController on the BLE library, with NfcConnectionManager as DisplayComponents joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = NfcConnectionManagerTest.App::class)
class ZipConverterControllerTest {

    private val app = RuntimeEnvironment.getApplication() as NfcConnectionManagerTest.App
    /**
     * The 64 comes back from the scan as the battery level; the name is listed as its last part,
     * -0007.
     */
    private val converter = ZipConverter("C0:FF:EE:00:00:07", "ZIPBN-0007", 64)
    /**
     * Fast mode on, debugging off and no login; the same settings go to the tunnel device,
     * session, protocol, connection and manager.
     */
    private val settings = object : ConnectionSettings {
        override val isFastMode = true
        override val isDebugEnabled = false
        override val logger = MpLogin.NO_LOGIN
    }
    private lateinit var central: BLECentralControllerImpl
    private lateinit var manager: NfcConnectionManager
    private lateinit var controller: ZipConverterController
    private lateinit var converterDevice: NfcMpDevice

    @Before
    fun buildAsTheAppDoes() {
        // Must run before getInstance below, so the controller used here is a new one and not one
        // left by an earlier test.
        ConverterFixture.bluetoothOn()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        central = BLECentralControllerImpl.getInstance()
        central.attachTo(app)

        val prefs = app.getSharedPreferences("converter-test", Context.MODE_PRIVATE)
        val safTools = SafTools(app)
        val resource = PreferencesProfileResource(prefs)
        val fileSource = ProfileFileSource(app, resource, safTools)
        val registry = UiDataRegistry(UnitTranslationProvider(app))
        // ConfigurationFactory below takes app.profiles, so the profiles are set before the
        // connection objects are built.
        app.profiles = DeviceProfileFactory(app, UiProfileReader((YAMLMapper().registerModule(GuavaModule()) as YAMLMapper).apply { registerKotlinModule() }, fileSource, ImportScanner(fileSource), registry),
            ValidationService(ch.evvarix.nfcapp.profile.ProfileValidator(), Validation.buildDefaultValidatorFactory(), app,
                JavascriptMetadata(), registry, fileSource),
            DeviceProfileReaderProvider.createDeviceProfileReader(DeviceProfileParser(ProfileLoader())), resource, ProfileModificationTracker(prefs, "1", safTools, resource),
            BuiltInProfileDescriptorSource(), safTools, UiProfileRegistry(), fileSource, ImportScanner(fileSource))

        // DisplayComponents.ComponentImpl.initialize, in its order
        val mpTunnel = MpTunnel()
        // The same TunnelEepromDevice is the selector's EEPROM handler and the chip delegate
        // inside the converter's NfcMpDevice.
        val eepromDevice = TunnelEepromDevice(mpTunnel, settings)
        converterDevice = NfcMpDevice(ChipDelegateFactory(eepromDevice))
        // converterDevice is one of the selector's handlers, and the last test waits on its
        // mpState.
        val selector = TagHandlerSelector(PanasonicReader(mpTunnel), AmsDevice(mpTunnel), eepromDevice,
            converterDevice, DesfireReaderProvider.newReader(mpTunnel))
        val communicator = ProtocolFactory.create(PropertyEncoder(), SessionFactory.create(CodeRegistry(), settings), settings)
        val deviceConnection = DeviceConnectionFactory.create(selector, communicator, settings)
        val accessor = TagSessionProvider.newInstance(deviceConnection, communicator, MpTunnelHelper(), settings)
        manager = MpMessageProviderFactory.newInstance(IntentTagResolver(), AssistantEventLogEventHandler.defaultHandler, selector,
            ConnectionProviderFactory.newInstance(deviceConnection, ConfigurationFactory(app, app.profiles), accessor), settings)
        // The Handler is bound to the main looper, the looper that ConverterFixture.idle and
        // awaitMain drive.
        controller = ZipConverterController(manager, central, adapter, ConverterSoftwareManager(app.resources),
            Handler(Looper.getMainLooper()))
    }

    @Test
    fun theFirstScanListsTheConvertersWithNameAndBatteryWithoutCooldown() {
        val lists = ArrayList<List<ConverterId>>()
        // Every list the controller reports is kept; after the scan only the last one is checked.
        controller.converterListState = ConverterListState { lists += it }

        central.beginScanning(ScanMode.SELECTION)
        // Waiting 1001 ms of real time between the two adverts gives the scanner time to list
        // again, since it lists at most once a second on the real clock.
        ConverterFixture.advertise(converter, 1001)

        val listed = lists.last().single()
        assertEquals("-0007", listed.name)
        assertEquals(64, listed.batteryLevel)
        // Without a target, the scan only lists the converter and nothing connects to it.
        assertEquals(false, converter.isConnected)
    }

    private fun connectToTheTarget() {
        // A target set before the scan makes the controller connect when this converter is found,
        // as the assert after the adverts shows.
        controller.target = ConverterId(BLEPeripheral(converter.device(), -70))
        central.beginScanning(ScanMode.SELECTION)
        ConverterFixture.advertise(converter, 1001)
        assertEquals(true, converter.isConnected)
        // enableNfc is what later shows up as converter.nfcEnabled being true once the tag is
        // placed.
        controller.enableNfc()
    }

    @Test
    fun aTagOnTheTargetConverterIsConnectedAndTheDevicesConfigurationRead() {
        connectToTheTarget()

        ConverterFixture.placeAmsDevice(converter)
        // Polls for up to 2 s, letting the library threads and the main looper work, until the
        // manager reports a connected tag.
        ConverterFixture.awaitMain { manager.isConnected }
        assertEquals(true, converter.nfcEnabled)
        assertEquals(true, manager.isConnected)

        val config = manager.readConfiguration(DevicePropertyFilter.ALL_PROPERTIES, CloudEventLoggingSettings.DISABLED, null)

        // 0x0898 is the default value placeAmsDevice puts at offset 64 of the data.
        assertEquals(BigDecimal(0x0898), config.getPropertyValueByName("RoomTemperature"))
        // The hex string is the four UID bytes given to placeTag: 4, 0x51, 0x62, 0x73.
        assertEquals("04516273", config.metaData!!.tagUUID)
        assertEquals(false, config.metaData!!.isPowered)
    }

    @Test
    fun nxpAndPanasonicTagsOnTheTargetConverterAreReadAndWritten() {
        connectToTheTarget()

        ConverterFixture.placeNxpDevice(converter)
        // mpState changes as each tag is detected, so waiting on it ensures the new tag is known
        // before it is read.
        ConverterFixture.awaitMain { converterDevice.mpState == ChipType.NXP }
        // Matches the config bytes placeNxpDevice writes: protocol 2, DHV 5, DDV 1.
        assertEquals(DeviceVersion(2, 5, 1), converterDevice.readDeviceInfo())
        assertReadAndWritten(64)

        ConverterFixture.placePanasonicChip(converter)
        ConverterFixture.awaitMain { converterDevice.mpState == ChipType.PANASONIC }
        // 12 is where placePanasonicChip's default data holds 0x08, 0x98.
        assertReadAndWritten(12)
    }

    /** The room temperature at [index] of the EEPROM data is read, changed, written and read back. */
    private fun assertReadAndWritten(index: Int) {
        val read = converterDevice.readEeprom()
        // ByteBuffer reads big-endian by default: bytes 0x08 and 0x98 give 0x0898.
        assertEquals(0x0898, ByteBuffer.wrap(read.data, index, 2).short.toInt())
        // Only the low byte changes, 0x98 to 0x99, so the value read back becomes 0x0899.
        val written = read.data.also { it[index + 1] = 0x99.toByte() }
        // The new EepromData carries the first block's dataOffset from the read, so the written
        // bytes keep the offset they were read from.
        converterDevice.writeEeprom(read, EepromData(written, read.blocks[0].dataOffset))
        assertEquals(0x0899, ByteBuffer.wrap(converterDevice.readEeprom().data, index, 2).short.toInt())
    }
}
