/*
 * Decodes TLV responses from the device into a version, an EEPROM range and a tunnel status.
 * parseDeviceVersion turns any failure into a logged null, while parseMpTunnelState turns any
 * failure into an IOException, so callers must handle the two differently.
 */
package app.gateway

import at.cisc.gatewaycommunicationlibrary.utils.TLVParser
import ch.evvarix.nfcapp.model.raw.SerialNumber
import ch.ergon.android.util.AppLog
import mp.tunnel.LockState
import mp.tunnel.DeviceStatus
import mp.tunnel.PowerMode
import device.DeviceVersion
import java.io.IOException
import java.math.BigInteger

object TlvResultParser {
    fun parseDeviceVersion(
        bytes: ByteArray,
        log: AppLog.TagLogger
    ): Pair<DeviceVersion, EepromDataRange>? {
        return try {
            val tlvMap: Map<Int, ByteArray> = TLVParser.parseTLVData(bytes)
            // Protocol and header versions are read big-endian as signed two's-complement numbers,
            // so [0x01, 0x02] gives 258. A missing tag makes BigInteger throw, which ends in a
            // null result.
            val protocolVersion: Int = BigInteger(tlvMap[DeviceVersionTag.PROTOCOL_VERSION.code] as ByteArray?).toInt()
            val headerVersion: Int = BigInteger(tlvMap[DeviceVersionTag.HEADER_VERSION.code] as ByteArray?).toInt()
            // The remaining three fields are stored little-endian, so each array is reversed
            // first: address bytes [0x34, 0x00] become [0x00, 0x34], which gives 52.
            val dataVersion: Int =
                BigInteger(tlvMap[DeviceVersionTag.DATA_VERSION.code]!!.reversedArray()).toInt()
            val eepromDataLength: Short =
                BigInteger(tlvMap[DeviceVersionTag.EEPROM_DATA_LENGTH.code]!!.reversedArray()).toShort()
            // toShort keeps only the low 16 bits, so a value of 0x12345 becomes 0x2345.
            val startAddress: Short =
                BigInteger(tlvMap[DeviceVersionTag.EEPROM_START_ADDRESS.code]!!.reversedArray()).toShort()
            DeviceVersion(protocolVersion, headerVersion, dataVersion) to
                EepromDataRange(startAddress, eepromDataLength, headerVersion)
        } catch (e: Exception) {
            // Any exception, including a missing tag or an empty value, is logged at debug level
            // and returns null.
            log.debug("Failed to parse device version: %s", bytes)
            null
        }
    }

    fun parseMpTunnelState(bytes: ByteArray): DeviceStatus {
        return try {
            val tlvMap: Map<Int, ByteArray> = TLVParser.parseTLVData(bytes)
            val tunnelState: ByteArray = tlvMap[MpTunnelCheckTag.MP_TUNNEL_STATE.code] as ByteArray
            // The first state byte is used as an index into LockState's declaration order. A
            // negative or out-of-range value throws and becomes the IOException below.
            val tunnelStateCode: Int = tunnelState[0].toInt()
            val lockState: LockState = LockState.values()[tunnelStateCode]
            val seriesNumberBytes: ByteArray? = tlvMap[MpTunnelCheckTag.SERIES_NUMBER.code]
            val seriesNumber =
                if (seriesNumberBytes != null) SerialNumber(seriesNumberBytes) else null
            // The protocol query result is itself TLV-encoded, so it is parsed a second time
            // before its PROTOCOL_VERSION tag is read.
            val mpTunnelTlvMap: Map<Int, ByteArray> =
                TLVParser.parseTLVData(tlvMap[MpTunnelCheckTag.NFC_PROTOCOL_QUERY_RESULT.code] as ByteArray)
            val protocolCode = mpTunnelTlvMap[NfcProtocolQueryTag.PROTOCOL_VERSION.code] as ByteArray
            val powerMode: PowerMode = PowerMode.fromCode(protocolCode[0])
            DeviceStatus(lockState, powerMode, seriesNumber)
        } catch (e: Exception) {
            // The original exception is not attached as the cause, so only this message reaches
            // the caller.
            throw IOException("Can not parse MP Tunnel Check Result")
        }
    }
}
