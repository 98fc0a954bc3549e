/*
 * Reads and writes a device's configuration over two paths: the NFC reader-writer for EEPROM
 * contents, and the MP tunnel for live properties when the tunnel is open. getDeviceState reads
 * the device version and gets the serial number from the tunnel status or from EEPROM. It caches
 * the resulting DeviceState together with the NFC tag it came from. loadConfiguration builds an
 * empty configuration for a version, and readConfiguration fills it from EEPROM.
 * writeConfiguration raises the write sequence number and writes EEPROM only when values are
 * dirty. setNfcReaderWriter must be called before any method that touches the NFC reader-writer,
 * and library errors are mapped to DeviceException remedies.
 */
package mp.tunnel

import app.config.ConfigUpdateMode
import app.connection.DeviceAccessor
import app.connection.DeviceException
import app.connection.DeviceException.Remedy.BLE_COMMUNICATION_ERROR
import app.connection.DeviceException.Remedy.EEPROM_UNINITIALIZED
import app.connection.DeviceException.Remedy.PROFILE_MISMATCH
import app.connection.DeviceException.Remedy.TRY_AGAIN
import app.connection.DeviceException.Remedy.TURN_POWER_ON
import app.connection.DeviceException.Remedy.UNSUPPORTED_TAG
import app.connection.DeviceState
import app.eeprom.EepromDataLines
import configuration.ConfigFlag
import app.config.DeviceConfiguration
import device.DeviceVersion
import at.cisc.gatewaycommunicationlibrary.acl.exception.BLECommunicationException
import ch.evvarix.nfcapp.model.config.ConfigurationFactory
import ch.evvarix.nfcapp.model.raw.SerialNumber
import ch.evvarix.nfcapp.profile.FormattedArgumentException
import ch.evvarix.nfcapp.profile.DevicePropertyFilter
import ch.evvarix.nfcapp.profile.ProfileMismatchException
import ch.ergon.android.util.ByteUtils
import ch.ergon.android.util.Stopwatch
import ch.ergon.android.util.AppLog.TagLogger
import java.io.IOException
import java.math.BigDecimal
import java.math.BigInteger
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeUnit.MILLISECONDS

class DeviceConfigAccessor constructor(
    private val mpTunnelHelper: DeviceConnection,
    private val configFactory: ConfigurationFactory,
    private val mpTunnelReaderWriter: DeviceAccessor
) {
    /**
     * Last built DeviceState with the tag it was read from; getDeviceState reuses it within its
     * 10-second window and drops it once expired.
     */
    private var cachedState: CachedDeviceState? = null
    /**
     * Must be set through setNfcReaderWriter before any EEPROM, tag or chip access, chipType
     * included; Kotlin throws UninitializedPropertyAccessException otherwise.
     */
    private lateinit var nfcReaderWriter: MpReaderWriter

    val chipType: ChipType?
        get() = nfcReaderWriter.mpState

    fun setNfcReaderWriter(nfcReaderWriter: MpReaderWriter) {
        this.nfcReaderWriter = nfcReaderWriter
    }

    /**
     * Reads four bytes at the address from getDataVersion, which must be non-null; a null read
     * becomes an empty array and fails the size check. The first byte is the DHV, and the whole
     * array read big-endian with that byte zeroed gives section1: bytes 05 00 01 02 give DHV 5 and
     * section1 258.
     */
    private fun readVersionFromQuery(protocolQueryResult: PowerMode): DeviceVersion {
        var data: ByteArray = mpTunnelReaderWriter.readModelPool(protocolQueryResult.getDataVersion()!!, 4, false) ?: ByteArray(0)

        if (data.size != 4) {
            throw MpTunnelException("Invalid result on data version query via MP tunnel!")
        }

        val dhv = data[0]
        // Zeroing keeps the DHV out of the int, so section1 stays within 0 to 0xFFFFFF and is
        // never negative.
        data[0] = 0
        val section1 = ByteBuffer.wrap(data).int

        return DeviceVersion(protocolQueryResult.getModelCode(), dhv, section1)
    }

    /**
     * Takes the sequence number from the device's configuration when one is given, otherwise from
     * configToWrite itself, and stores it plus one in configToWrite, e.g. 41 becomes 42; the value
     * must be a BigDecimal or the cast throws.
     */
    private fun incrementWriteSequenceNumber(
        configOnDevice: DeviceConfiguration?, configToWrite: DeviceConfiguration
    ) {
        val currentSequenceNumber = (configOnDevice?.getPropertyValueByName("NfcMobileAppWriteSequenceNumber")
            ?: configToWrite.getPropertyValueByName("NfcMobileAppWriteSequenceNumber")) as BigDecimal
        configToWrite.setPropertyValue(
            "NfcMobileAppWriteSequenceNumber",
            currentSequenceNumber.add(BigDecimal.ONE),
            ConfigUpdateMode.SET_DIRTY_FLAG_IF_CHANGED
        )
    }

    /**
     * Cheap checks on the cached state and both tags come first, and the && chain reaches the
     * tunnel serial-number read only when all of them pass; any exception from that read counts as
     * no match.
     */
    private fun matchesPoweredPanasonicDevice(
        previousDeviceState: DeviceState, previousNfcTag: NfcTag, currentNfcTag: NfcTag
    ) = previousDeviceState.tunnelState == LockState.OPEN
            && previousDeviceState.serialNumber != null
            && previousNfcTag.isIdBlank()
            && currentNfcTag.isIdBlank()
            && try {
        previousDeviceState.serialNumber == mpTunnelHelper.readSerialNumber()
    } catch (e: Exception) {
        logger.debug("Reading serial number over MP tunnel failed, when checking for powered Panasonic device (%s)", e)
        false
    }

    /**
     * True only when the profile has MockClosedCrc and its value equals the erased bytes read as
     * an unsigned big-endian integer; profiles without the property never report an interrupted
     * update.
     */
    private fun hasInterruptedMemoryUpdate(configuration: DeviceConfiguration): Boolean {
        return if (configuration.deviceProfile.hasPropertyWithName("MockClosedCrc")) {
            val mockClosedCrc = configuration.getPropertyValueByName("MockClosedCrc")
            mockClosedCrc == BigDecimal(BigInteger(1, Crc32Util.getErasedBytes()))
        } else {
            false
        }
    }

    /**
     * Returns without any device access when the configuration needs nothing for the filter. The
     * filter only decides whether to read: the whole EEPROM is fetched and loaded.
     */
    private fun readConfigurationFromEeprom(
        configuration: DeviceConfiguration, deviceVersion: DeviceVersion, withFilter: DevicePropertyFilter
    ) {
        if (!configuration.requiresEepromWrite(withFilter)) {
            return
        }
        logger.debug("Reading configuration with version %s from device EEPROM...", deviceVersion)
        val eepromAccessTimer = Stopwatch.createStarted()
        try {
            val eepromData = nfcReaderWriter.readEeprom()
            eepromAccessTimer.stop()
            configuration.loadEepromData(eepromData)

            if (logger.isLoggable) {
                for (eepromDataLine in EepromDataLines.lines(eepromData)) {
                    logger.debug(eepromDataLine)
                }
                logger.debug(
                    "Successfully read configuration from EEPROM in %s ms: %s",
                    eepromAccessTimer.elapsed(MILLISECONDS),
                    configuration.describe()
                )
            }
            // Checked after loading, since it inspects the loaded MockClosedCrc value; the
            // configuration travels inside the ResponseException so callers can still use its
            // values.
            if (hasInterruptedMemoryUpdate(configuration)) {
                val message =
                    "Value of MockClosedCrc is 0x${ByteUtils.encodeHex(Crc32Util.getErasedBytes())}. " + "Device was interrupted while updating internal memory and must be powered on."
                logger.warn(message)
                throw ResponseException(configuration, EepromCrcException(eepromData!!, message))
            }
        } catch (e: EepromCrcException) {
            eepromAccessTimer.stop()
            configuration.loadEepromData(e.eepromData)
            if (logger.isLoggable) {
                logger.debug(
                    "Read configuration with invalid CRC from EEPROM in %s ms: %s",
                    eepromAccessTimer.elapsed(MILLISECONDS),
                    configuration.describe()
                )
            }
            throw ResponseException(configuration, e)
        } catch (ex: BLECommunicationException) {
            throw DeviceException(ex, BLE_COMMUNICATION_ERROR)
        } catch (e: IOException) {
            throw DeviceException(e, TRY_AGAIN)
        }
    }

    /**
     * Hands the old EEPROM bytes, or null when no configuration on the device is known, together
     * with the new bytes to the reader-writer; newConfiguration must produce EEPROM data or the !!
     * throws.
     */
    private fun writeConfigurationToEeprom(
        oldConfiguration: DeviceConfiguration?, newConfiguration: DeviceConfiguration
    ) {
        val newEepromData = newConfiguration.toEepromData()!!
        val oldEepromData = oldConfiguration?.toEepromData()
        try {
            nfcReaderWriter.writeEeprom(oldEepromData, newEepromData)
        } catch (ex: BLECommunicationException) {
            throw DeviceException(ex, BLE_COMMUNICATION_ERROR)
        } catch (e: IOException) {
            throw DeviceException(e, TRY_AGAIN)
        }
    }

    /**
     * Forces the next getDeviceState to query the device again instead of reusing the cache.
     */
    fun clearCachedDeviceState() {
        if (cachedState != null) {
            logger.debug("Clearing previously cached device state")
            cachedState = null
        }
    }

    /**
     * Builds the default configuration for the version and applies metadata from the tunnel state,
     * tag ID and chip type, without reading any device values. NFC_SILENCE_FLAG is added only when
     * the reader-writer is retryable. A missing tag ID gives UNSUPPORTED_TAG, and profile or
     * format errors map to PROFILE_MISMATCH and EEPROM_UNINITIALIZED.
     */
    fun loadConfiguration(mpTunnelState: LockState, deviceVersion: DeviceVersion): DeviceConfiguration {
        try {
            val applicationProfile = configFactory.createDefaultConfiguration(deviceVersion)

            val tagId = nfcReaderWriter.tag?.getTagId()
                ?: throw DeviceException("UID of tag is undefined", UNSUPPORTED_TAG)

            val readFlags = if (nfcReaderWriter.isRetryable()) {
                setOf(ConfigFlag.NFC_SILENCE_FLAG)
            } else {
                emptySet()
            }

            configFactory.applyMetaData(
                applicationProfile, mpTunnelState, tagId, nfcReaderWriter.mpState, readFlags
            )

            return applicationProfile
        } catch (e: IOException) {
            throw DeviceException(e, TRY_AGAIN)
        } catch (e: ProfileMismatchException) {
            throw DeviceException(e, PROFILE_MISMATCH)
        } catch (e: FormattedArgumentException) {
            throw DeviceException(e, EEPROM_UNINITIALIZED)
        }
    }

    /**
     * Uses the tunnel query only when it offers a data version and the tunnel is open; otherwise
     * it reads device info over NFC. A DHV of 0 throws FormattedArgumentException, which
     * getDeviceState maps to EEPROM_UNINITIALIZED.
     */
    fun readDeviceVersion(tunnelCheckResult: DeviceStatus): DeviceVersion {
        val deviceVersion: DeviceVersion
        val protocolQueryResult = tunnelCheckResult.getProtocolVersion()

        deviceVersion =
            if (protocolQueryResult.getDataVersion() != null
                && tunnelCheckResult.getState().isOpen) {
                readVersionFromQuery(protocolQueryResult)
            }
            else {
                nfcReaderWriter.readDeviceInfo()
            }
        return if (deviceVersion.dhv == 0) {
            throw FormattedArgumentException("Device has uninitialized EEPROM. DHV 0x%02X ", deviceVersion.dhv)
        } else {
            deviceVersion
        }
    }

    /**
     * A ResponseException from the EEPROM read becomes TURN_POWER_ON when the tunnel isn't
     * accessible and TRY_AGAIN when it is.
     */
    fun readConfiguration(
        configuration: DeviceConfiguration, deviceState: DeviceState, readPropertyFilter: DevicePropertyFilter
    ) {
        try {
            readConfigurationFromEeprom(
                configuration, deviceState.deviceVersion, readPropertyFilter
            )
        } catch (e: ResponseException) {
            if (!deviceState.tunnelState.isAccessible) {
                throw DeviceException(
                    "Invalid CRC on unpowered device: must power on device for automatic reinitialization or fix EEPROM data with NFC writer software.",
                    e,
                    TURN_POWER_ON
                )
            } else {
                // In case of an invalid CRC while powered there was likely an ongoing firmware update, so we retry.
                throw DeviceException(
                    "Invalid CRC on powered device: possibly interrupted firmware during update. Try again.",
                    e,
                    TRY_AGAIN
                )
            }
        }
    }

    /**
     * Does nothing unless the tunnel is open; otherwise it passes the configuration, the filter
     * and the state's serial number to writeConfigurationBySerial on the tunnel accessor.
     */
    fun readFromMpTunnel(
        configuration: DeviceConfiguration, propertyFilter: DevicePropertyFilter, deviceState: DeviceState
    ) {
        if (deviceState.tunnelState.isOpen) {
            mpTunnelReaderWriter.writeConfigurationBySerial(configuration, propertyFilter, deviceState.serialNumber)
            logger.debug("Successfully read from MpTunnel: $configuration")
        }
    }

    /** Reads the MP-tunnel properties of [configuration] from a device whose tunnel is open. */
    fun readDeviceState(configuration: DeviceConfiguration, deviceState: DeviceState) {
        readFromMpTunnel(configuration, DevicePropertyFilter.ALL_PROPERTIES, deviceState)
    }

    /** Writes the EEPROM part of [configToWrite], reading the device's EEPROM first when it was not read with the state or the state's configuration is the one to write. */
    fun writeDeviceState(deviceState: DeviceState, configToWrite: DeviceConfiguration) {
        var configOnDevice = deviceState.eepromConfiguration
        // The identity check matters: when the state's configuration is the very object being
        // written, it already holds the new values and cannot serve as the old EEPROM baseline, so
        // a fresh copy is read. With a known invalid CRC no read is tried, and configOnDevice may
        // stay null.
        if ((configOnDevice == null || configOnDevice === configToWrite) && DeviceState.TunnelValidity.INVALID != deviceState.eepromCrcState) {
            configOnDevice = loadConfiguration(deviceState.tunnelState, deviceState.deviceVersion)
            readConfiguration(configOnDevice, deviceState, DevicePropertyFilter.ALL_PROPERTIES)
        }
        writeConfiguration(configOnDevice, configToWrite)
    }

    /**
     * Needs a connected tag, else UNSUPPORTED_TAG. A cached state is reused when the tag is the
     * same object, has the same non-blank ID, or passes the powered Panasonic check, and each
     * reuse restarts the 10-second timer. Otherwise the tunnel status is queried, the version
     * read, and the serial number taken from the status or, when absent, from EEPROM; the new
     * state then replaces the cache.
     */
    fun getDeviceState(): DeviceState {
        val dynamicInfo = nfcReaderWriter.tag
            ?: throw DeviceException("Not connected to a tag", UNSUPPORTED_TAG)

        cachedState?.let {
            if (it.isExpired()) {
                logger.debug("Previously read device state has expired")
                cachedState = null
            } else {
                if (it.nfcTag === dynamicInfo) {
                    logger.debug(
                        "Reusing device state used %s ms ago while still being connected to same NFC tag",
                        it.getElapsedTime(MILLISECONDS)
                    )
                    it.restart()
                    return it.deviceState
                } else if (!dynamicInfo.isIdBlank() && dynamicInfo.isSameTag(it.nfcTag)) {
                    logger.debug(
                        "Reusing device state used %s ms ago on reconnect to NFC tag with same UUID",
                        it.getElapsedTime(MILLISECONDS)
                    )
                    it.restart()
                    return it.deviceState
                } else if (matchesPoweredPanasonicDevice(it.deviceState, it.nfcTag, dynamicInfo)) {
                    // Storing the new tag lets the next call match by identity without reading the
                    // serial number again.
                    it.nfcTag = dynamicInfo
                    logger.debug(
                        "Reusing device state used %s ms ago on reconnect to same powered VAV-compact device",
                        it.getElapsedTime(MILLISECONDS)
                    )
                    it.restart()
                    return it.deviceState
                }
            }
        }

        val updateStopwatch = Stopwatch.createStarted()
        val mpCheckResult = mpTunnelHelper.status
        logger.debug("Testing MP tunnel state took %s ms", updateStopwatch.elapsed(MILLISECONDS))

        // Stays UNKNOWN when the serial number comes from the tunnel status and EEPROM isn't read.
        var dynamicInfoValidity = DeviceState.TunnelValidity.UNKNOWN

        var contentConfig: DeviceConfiguration? = null
        var serialNumber: SerialNumber?
        val contentVersion: DeviceVersion
        try {
            contentVersion = readDeviceVersion(mpCheckResult!!)
            serialNumber = mpCheckResult.serialNumber.orNull()
            if (serialNumber == null) {
                contentConfig = loadConfiguration(mpCheckResult.getState(), contentVersion)

                try {
                    // The filter selects only DeviceMpSerialNumber, so the read is skipped when
                    // the configuration needs nothing for that property.
                    readConfigurationFromEeprom(contentConfig, contentVersion) { it.propertyName == "DeviceMpSerialNumber" }
                    dynamicInfoValidity = DeviceState.TunnelValidity.VALID
                    serialNumber = contentConfig.serialNumber
                } catch (e: ResponseException) {
                    logger.warn("Invalid CRC, continue with serial number from unverified configuration")
                    serialNumber = e.response.serialNumber
                    dynamicInfoValidity = DeviceState.TunnelValidity.INVALID
                    contentConfig = null
                }
            }
        } catch (e: FormattedArgumentException) {
            throw DeviceException(e, EEPROM_UNINITIALIZED)
        } catch (de: DeviceException) {
            throw de
        } catch (ex: BLECommunicationException) {
            throw DeviceException(ex, BLE_COMMUNICATION_ERROR)
        } catch (e: IOException) {
            throw DeviceException(e, TRY_AGAIN)
        }

        logger.debug("Target device has serial number %s", serialNumber)

        val deviceState = DeviceState(
            contentVersion, serialNumber, contentConfig, mpCheckResult, dynamicInfoValidity, nfcReaderWriter.mpState
        )
        cachedState = CachedDeviceState(deviceState, dynamicInfo)

        return deviceState
    }

    fun disconnectNfc() {
        nfcReaderWriter.onSessionStart()
    }

    /**
     * Skips everything when no EEPROM value is dirty; the sequence number is raised before the
     * write so it goes out with the same EEPROM data.
     */
    fun writeConfiguration(configOnDevice: DeviceConfiguration?, configToWrite: DeviceConfiguration) {
        if (configToWrite.hasDirtyEepromValues()) {
            incrementWriteSequenceNumber(configOnDevice, configToWrite)
            if (logger.isLoggable) {
                logger.debug("Writing configuration to EEPROM: %s", configToWrite.describe())
            }

            writeConfigurationToEeprom(configOnDevice, configToWrite)
        }
    }

    /**
     * Applies the configuration over the tunnel only when the tunnel is open; otherwise nothing is
     * written.
     */
    fun writeFromMpTunnel(
        configToWrite: DeviceConfiguration, propertyFilter: DevicePropertyFilter, deviceState: DeviceState
    ) {
        if (deviceState.tunnelState.isOpen) {
            mpTunnelReaderWriter.applyConfiguration(configToWrite, propertyFilter)
        }
    }

    /**
     * Pairs a state with the tag it came from. The stopwatch starts at construction and restart
     * resets it, so elapsed time counts from the last use; nfcTag is mutable so a powered
     * Panasonic match can swap it.
     */
    class CachedDeviceState constructor(val deviceState: DeviceState, var nfcTag: NfcTag) {
        private val clock = Stopwatch.createStarted()
        fun getElapsedTime(timeUnit: TimeUnit): Long {
            return clock.elapsed(timeUnit)
        }
        // A cached state is reused for at most 10 seconds after its last use
        fun isExpired(): Boolean {
            return clock.elapsed(MILLISECONDS) > 10000L
        }
        fun restart(): Stopwatch {
            return clock.reset().start()
        }
    }

    companion object {
        private val logger: TagLogger = TagLogger(DeviceConfigAccessor::class.java)
    }
}
