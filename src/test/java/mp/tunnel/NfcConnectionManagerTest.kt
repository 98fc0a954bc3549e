/*
 * Assembles the NFC stack the way the app does, then drives Panasonic, DESFire, NXP and AMS
 * field-device objects through connect, read and write. Setup copies three external profiles and
 * builds the DeviceProfileFactory. It hands the factory to the App, whose injector gives it to
 * every new configuration. It then chains the tunnel, tag handler selector, protocol, device
 * connection, session provider, configuration accessor and manager. A listener records connection
 * events into a list. Each test connects before reading, and reads before writing.
 */
package mp.tunnel

import android.app.Application
import android.content.Context
import android.os.Looper
import app.bytes.ByteWrapperFactory
import app.config.ConfigUpdateMode
import app.config.ConfigurationImpl
import app.connection.CloudEventLoggingSettings
import app.connection.Connection
import app.connection.ConnectionListener
import app.connection.ConnectionSettings
import app.connection.DeviceException
import app.connection.DeviceException.Remedy
import app.connection.WriteValidator
import app.desfire.DesfireReaderProvider
import app.gateway.ChipDelegateFactory
import app.gateway.NfcMpDevice
import app.injection.AppInjector
import app.codes.CodeRegistry
import app.tunnel.MpTunnelHelper
import ams.AmsDevice
import ch.ergon.android.util.saf.SafTools
import ch.ergon.android.util.saf.TempFolderDocumentsProvider
import ch.evvarix.nfcapp.analytics.AssistantEventLogEventHandler
import ch.evvarix.nfcapp.di.ConfigurationImplInjectorProvider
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
import fielddevice.AmsFieldDevice
import fielddevice.DesfireFieldDevice
import fielddevice.NxpFieldDevice
import fielddevice.PanasonicFieldDevice
import nfc.eeprom.EepromSector
import nfc.eeprom.MpTransport
import nfc.eeprom.PageAccessor
import nfc.eeprom.TunnelEepromDevice
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import panasonic.PanasonicReader
import script.lint.JavascriptMetadata
import java.io.File
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.util.zip.CRC32
import javax.validation.Validation

/**
 * The NFC jobs through NfcConnectionManager, joined with the collaborators DisplayComponents passes,
 * against the field-device stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = NfcConnectionManagerTest.App::class)
class NfcConnectionManagerTest {

    /** The application as ConfigurationFactory needs it: it injects new configurations. */
    class App : Application(), ConfigurationImplInjectorProvider {
        /**
         * Set during setup before any configuration is created; injecting earlier would throw
         * UninitializedPropertyAccessException.
         */
        lateinit var profiles: DeviceProfileFactory

        override fun injector() = object : AppInjector {
            // Fills in each new ConfigurationImpl with the context, a byte wrapper factory, the
            // profiles and a special-purpose property source.
            override fun inject(configuration: ConfigurationImpl) {
                configuration.context = this@App
                configuration.byteWrapperFactory = ByteWrapperFactory()
                configuration.deviceProfileFactory = profiles
                configuration.specialPurposeProperties = ch.evvarix.nfcapp.profile.ProfileValidator()
            }
        }
    }

    @get:Rule
    val temp = TemporaryFolder()

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Fast mode on, debug off, and no logging login.
     */
    private val settings = object : ConnectionSettings {
        override val isFastMode = true
        override val isDebugEnabled = false
        override val logger = MpLogin.NO_LOGIN
    }
    /**
     * The same seven bytes as the serial-number test: long form 19085-11111-007-200-042.
     */
    private val serial = byteArrayOf(0x4A, 0x8D.toByte(), 0x2B, 0x67, 7, 0xC8.toByte(), 42)
    /**
     * Records listener callbacks in the order they arrive.
     */
    private val events = ArrayList<String>()
    private lateinit var manager: NfcConnectionManager

    @Before
    fun buildAsTheAppDoes() {
        val prefs = context.getSharedPreferences("nfc-test", Context.MODE_PRIVATE)
        val treeUri = TempFolderDocumentsProvider.treeUri("test.documents", temp.root)
        val folder = temp.newFolder("profiles")
        // Copies the XML and YAML of three profiles into the tree the external source reads.
        for (name in listOf("PROFILE_DDV_05_000001", "PROFILE_DDV_06_000102", "PROFILE_DDV_07_000003")) {
            for (ext in listOf(".xml", ".yaml")) {
                File(folder, name + ext).writeText(javaClass.getResource("/profiles/$name$ext")!!.readText())
            }
        }
        // External profiles are switched on before the factory is built.
        prefs.edit().putBoolean(PreferencesProfileResource.KEY_EXTERNAL_PROFILES, true)
            .putString(PreferencesProfileResource.KEY_TREE_URI, treeUri.toString()).commit()
        val safTools = SafTools(context)
        val resource = PreferencesProfileResource(prefs)
        val fileSource = ProfileFileSource(context, resource, safTools)
        val importScanner = ImportScanner(fileSource)
        val registry = UiDataRegistry(UnitTranslationProvider(context))
        val yamlMapper = (YAMLMapper().registerModule(GuavaModule()) as YAMLMapper).apply { registerKotlinModule() }
        // Built from the same shared collaborators as in the profile tests. The factory goes to
        // App before the stack below exists, which works because @Config makes App the running
        // application.
        val profiles = DeviceProfileFactory(context, UiProfileReader(yamlMapper, fileSource, importScanner, registry),
            ValidationService(ch.evvarix.nfcapp.profile.ProfileValidator(), Validation.buildDefaultValidatorFactory(), context,
                JavascriptMetadata(), registry, fileSource),
            DeviceProfileReaderProvider.createDeviceProfileReader(DeviceProfileParser(ProfileLoader())), resource,
            ProfileModificationTracker(context.getSharedPreferences("validated", Context.MODE_PRIVATE), "1.0", safTools, resource),
            BuiltInProfileDescriptorSource(), safTools, UiProfileRegistry(), fileSource, importScanner)
        (context as App).profiles = profiles

        // DisplayComponents.ComponentImpl.initialize, in its order
        val mpTunnel = MpTunnel()
        // Each object below takes the ones built before it, so this order is required.
        val eepromDevice = TunnelEepromDevice(mpTunnel, settings)
        val selector = TagHandlerSelector(PanasonicReader(mpTunnel), AmsDevice(mpTunnel), eepromDevice,
            NfcMpDevice(ChipDelegateFactory(eepromDevice)), DesfireReaderProvider.newReader(mpTunnel))
        // The communicator combines the property encoder with sessions that use the code registry.
        val communicator = ProtocolFactory.create(PropertyEncoder(), SessionFactory.create(CodeRegistry(), settings), settings)
        val deviceConnection = DeviceConnectionFactory.create(selector, communicator, settings)
        val accessor = TagSessionProvider.newInstance(deviceConnection, communicator, MpTunnelHelper(), settings)
        // The configuration accessor creates configurations through ConfigurationFactory, which
        // uses the App's injector.
        val deviceConfigAccessor = ConnectionProviderFactory.newInstance(deviceConnection,
            ConfigurationFactory(context, profiles), accessor)
        manager = MpMessageProviderFactory.newInstance(IntentTagResolver(), AssistantEventLogEventHandler.defaultHandler,
            selector, deviceConfigAccessor, settings)
        // Turns each callback into a string in events.
        manager.registerConnectionListener(object : ConnectionListener {
            override fun onNewConnection(connection: Connection) { events += "new" }
            override fun onReconnecting(connection: Connection) { events += "reconnecting" }
            override fun onReconnected(connection: Connection) { events += "reconnected" }
        })
    }

    /**
     * The numbers 6 and 0x0102 match the copied profile PROFILE_DDV_06_000102. The EEPROM holds
     * the serial at offset 4, a byte at 11 that a write raises from 3 to 4, and RoomTemperature
     * 0x0898 big-endian at offsets 12–13.
     */
    private fun panasonic() = PanasonicFieldDevice(byteArrayOf(0x11, 0x22, 0x33, 0x44), 1, 6, 0x0102, serial, byteArrayOf(1, 2, 3, 4, 5))
        .eeprom(4, *serial).eeprom(11, 3).eeprom(12, 0x08, 0x98.toByte())

    private fun connect(intent: android.content.Intent) {
        // connectFromIntent must accept the intent.
        assertEquals(true, manager.connectFromIntent(intent))
        // Listener callbacks are posted to the main looper, so idling it delivers them before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads every property with cloud event logging off.
     */
    private fun read() = manager.readConfiguration(DevicePropertyFilter.ALL_PROPERTIES, CloudEventLoggingSettings.DISABLED, null)

    @Test
    fun aTagInAnNfcIntentIsAnnouncedAsANewConnection() {
        connect(panasonic().nfcIntent())
        // Exactly one "new" event, with no reconnect events.
        assertEquals(listOf("new"), events)
        assertEquals(true, manager.isConnected)
    }

    @Test
    fun readsAPanasonicDevicesConfiguration() {
        connect(panasonic().nfcIntent())
        val config = read()

        // Offsets 12–13 hold 08 98, read big-endian as 0x0898 = 2200.
        assertEquals(BigDecimal(0x0898), config.getPropertyValueByName("RoomTemperature"))
        assertEquals(true, config.metaData!!.isTunnelActive)
    }

    @Test
    fun writesAChangedValueAndReadsItBack() {
        val device = panasonic()
        connect(device.nfcIntent())
        val config = read()
        // The value differs from the one read, so this mode marks the property dirty, and the
        // write includes it.
        config.setPropertyValue("RoomTemperature", BigDecimal(0x0901), ConfigUpdateMode.SET_DIRTY_FLAG_IF_CHANGED)

        val readBack = manager.writeConfiguration(config, WriteValidator.default, DevicePropertyFilter.ALL_PROPERTIES,
            DevicePropertyFilter.ALL_PROPERTIES, CloudEventLoggingSettings.DISABLED)

        assertArrayEquals(byteArrayOf(0x09, 0x01), device.eeprom().copyOfRange(12, 14))
        // The byte at offset 11 went from 3 to 4 during the write.
        assertEquals(4.toByte(), device.eeprom()[11])
        assertEquals(BigDecimal(0x0901), readBack.getPropertyValueByName("RoomTemperature"))
    }

    @Test
    fun aConfigurationIsNotWrittenToAnotherDevice() {
        connect(panasonic().nfcIntent())
        val config = read()
        config.setPropertyValue("RoomTemperature", BigDecimal(0x0901), ConfigUpdateMode.SET_DIRTY_FLAG_IF_CHANGED)
        // Only byte 3 of the serial and the last UID byte differ, which is enough for the device
        // to count as another one.
        val otherSerial = serial.copyOf().also { it[3] = 0x68 }
        val other = PanasonicFieldDevice(byteArrayOf(0x11, 0x22, 0x33, 0x45), 1, 6, 0x0102, otherSerial, byteArrayOf(1, 2, 3, 4, 5))
            .eeprom(4, *otherSerial).eeprom(12, 0x08, 0x98.toByte())
        connect(other.nfcIntent())

        val e = assertThrows(DeviceException::class.java) {
            manager.writeConfiguration(config, WriteValidator.default, DevicePropertyFilter.ALL_PROPERTIES,
                DevicePropertyFilter.ALL_PROPERTIES, CloudEventLoggingSettings.DISABLED)
        }
        assertEquals(Remedy.WRONG_DEVICE, e.remedy)
        // The other device's EEPROM is unchanged, so the WRONG_DEVICE refusal happened before any
        // byte was written.
        assertArrayEquals(byteArrayOf(0x08, 0x98.toByte()), other.eeprom().copyOfRange(12, 14))
    }

    @Test
    fun aLockedDeviceIsReadFromItsEepromAsLocked() {
        val device = panasonic()
        // With the tunnel off, values still come from the EEPROM, and the metadata reports the
        // tunnel as inactive but the device as powered.
        device.setTunnelEnabled(false)
        connect(device.nfcIntent())
        val config = read()

        assertEquals(false, config.metaData!!.isTunnelActive)
        assertEquals(true, config.metaData!!.isPowered)
        assertEquals(BigDecimal(0x0898), config.getPropertyValueByName("RoomTemperature"))
    }

    @Test
    fun anUnpoweredDeviceIsOffline() {
        val device = panasonic()
        device.setPowered(false)
        connect(device.nfcIntent())

        assertEquals(false, read().metaData!!.isPowered)
    }

    @Test
    fun readsADesfireDeviceWithTheSerialNumberFromItsEeprom() {
        // The numbers 5 and 1 match PROFILE_DDV_05_000001. The serial sits at offset 0, a byte 9
        // at 16, and RoomTemperature 0x0102 at 64.
        val device = DesfireFieldDevice(byteArrayOf(0x04, 0x51, 0x62, 0x73, 0x04, 0x15, 0x26), 5, 1, true)
            .eeprom(0, *serial).eeprom(16, 9).eeprom(64, 0x01, 0x02)
        connect(device.nfcIntent())
        val config = read()

        assertEquals(BigDecimal(0x0102), config.getPropertyValueByName("RoomTemperature"))
        assertEquals(ch.evvarix.nfcapp.model.raw.SerialNumber(serial), config.serialNumber)
    }

    @Test
    fun readsAnUnpoweredNxpDeviceFromTheDataBlockInItsEeprom() {
        // The same layout and profile numbers as the DESFire device. The device is unpowered, so
        // values are read from the data block in its EEPROM.
        val device = NxpFieldDevice(byteArrayOf(0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66), 2, 5, 1, 72)
            .eeprom(0, *serial).eeprom(16, 9).eeprom(64, 0x01, 0x03)
        connect(device.nfcIntent())
        val config = read()

        assertEquals(false, config.metaData!!.isPowered)
        assertEquals(BigDecimal(0x0103), config.getPropertyValueByName("RoomTemperature"))
        assertEquals(ch.evvarix.nfcapp.model.raw.SerialNumber(serial), config.serialNumber)
    }

    @Test
    fun readsAnUnpoweredAmsDeviceFromTheDataAreaAfterItsNdefHeader() {
        // The serial sits at offset 4 instead of 0. The numbers 7 and 3 match
        // PROFILE_DDV_07_000003.
        val device = AmsFieldDevice(byteArrayOf(0x3F, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66), 2, 7, 3, 72)
            .eeprom(4, *serial).eeprom(16, 9).eeprom(64, 0x01, 0x04)
        connect(device.nfcIntent())
        val config = read()

        assertEquals(false, config.metaData!!.isPowered)
        assertEquals(BigDecimal(0x0104), config.getPropertyValueByName("RoomTemperature"))
        assertEquals(ch.evvarix.nfcapp.model.raw.SerialNumber(serial), config.serialNumber)
    }

    @Test
    fun writesAChangedValueOfAReadConfigurationToNxpAndAmsDevices() {
        val nxp = NxpFieldDevice(byteArrayOf(0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x67), 2, 5, 1, 72)
            .eeprom(0, *serial).eeprom(16, 9).eeprom(64, 0x01, 0x03)
        val ams = AmsFieldDevice(byteArrayOf(0x3F, 0x11, 0x22, 0x33, 0x44, 0x55, 0x67), 2, 7, 3, 72)
            .eeprom(4, *serial).eeprom(16, 9).eeprom(64, 0x01, 0x04)
        // The EEPROM is reached through a lambda, so each check reads the device's bytes as they
        // are after the write.
        for ((intent, eeprom) in listOf(nxp.nfcIntent() to { nxp.eeprom() }, ams.nfcIntent() to { ams.eeprom() })) {
            connect(intent)
            val config = read()
            config.setPropertyValue("RoomTemperature", BigDecimal(0x0901), ConfigUpdateMode.SET_DIRTY_FLAG_IF_CHANGED)

            val readBack = manager.writeConfiguration(config, WriteValidator.default, DevicePropertyFilter.ALL_PROPERTIES,
                DevicePropertyFilter.ALL_PROPERTIES, CloudEventLoggingSettings.DISABLED)

            val bytes = eeprom()
            assertArrayEquals(byteArrayOf(0x09, 0x01), bytes.copyOfRange(64, 66))
            // The byte at offset 16 rises from 9 to 10 with the write.
            assertEquals(10.toByte(), bytes[16])
            // A CRC32 over all bytes but the last four must equal the last four read as a
            // big-endian int. toInt matches the Long checksum to the signed Int.
            val crc = CRC32().apply { update(bytes, 0, bytes.size - 4) }.value.toInt()
            assertEquals(crc, ByteBuffer.wrap(bytes, bytes.size - 4, 4).int)
            assertEquals(BigDecimal(0x0901), readBack.getPropertyValueByName("RoomTemperature"))
        }
    }

    @Test
    fun aTlvLongerThan127BytesIsReadWhole() {
        // At offset 16 are tag 1 and length byte 0x80. Read as a signed Byte that is -128, so the
        // length must be read unsigned as 128. The value ends at offset 16 + 0x81, and 0xFE
        // follows at 16 + 0x82.
        val memory = ByteArray(512).also { byteArrayOf(1, 0x80.toByte()).copyInto(it, 16); it[16 + 0x82] = -2 }
        val tlvs = TlvAccumulator.readFrom(MpTransport.create(object : PageAccessor {
            // Pages are four bytes, and endPage is inclusive.
            override fun readPages(startPage: Int, endPage: Int) = memory.copyOfRange(startPage * 4, endPage * 4 + 4)
            override fun writeSectorData(data: ByteArray) {}
            override fun writePage(page: Int, data: ByteArray) {}
            override fun selectSector(sector: EepromSector) {}
        }))
        // 0x83 = 131 bytes: 2 header bytes + 128 value bytes + the 0xFE byte, so the long value
        // was not cut short.
        assertEquals(0x83, tlvs.rawBytes.size)
    }

    @Test
    fun aDeviceWithAnUninitializedEepromIsReportedAsSuch() {
        // A DESFire device with zero version numbers and nothing written to its EEPROM.
        connect(DesfireFieldDevice(byteArrayOf(0x04, 0x51, 0x62, 0x73, 0x04, 0x15, 0x27), 0, 0, true).nfcIntent())
        val e = assertThrows(DeviceException::class.java) { read() }
        // Reading fails with EEPROM_UNINITIALIZED instead of returning an empty configuration.
        assertEquals(Remedy.EEPROM_UNINITIALIZED, e.remedy)
    }
}
