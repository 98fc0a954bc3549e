package mp.tunnel

import app.config.ConfigUpdateMode
import app.connection.ConnectionSettings
import app.connection.DeviceException
import app.connection.IncompleteConfigurationException
import app.connection.PropertyError
import ch.evvarix.nfcapp.devcom.impl.MpOperation
import ch.evvarix.nfcapp.devcom.impl.MpOperations
import ch.evvarix.nfcapp.model.raw.SerialNumber
import ch.evvarix.nfcapp.profile.DeviceProperty
import ch.evvarix.nfcapp.profile.ProfileValidator
import ch.evvarix.nfcapp.profile.PropertyAccessMode
import ch.ergon.android.util.AppLog
import com.google.common.base.Preconditions
import com.google.common.collect.ImmutableList
import com.google.common.primitives.Shorts
import app.config.DeviceConfiguration
import java.nio.ByteBuffer
import java.util.Locale

/**
 * Class for communication with devices using the MP communication protocol.
 *
 *
 * Supports reading and writing of multiple properties at once if the corresponding
 * responses for all requests are available at the same time.
 *
 * @param mpTunnelDataConverter converter for use of property related data encoder-decoder
 * @param mpLoginProvider login information provider (access level)
 * @param settings connector-specific settings
 */
class MpCommunicator(
    private val mpTunnelDataConverter: PropertyEncoder,
    private val mpLoginProvider: MpLoginProvider,
    private val settings: ConnectionSettings
) {

    fun readProperties(
        properties: List<DeviceProperty>,
        mpRequests: List<MpRequest>,
        mpResponses: List<Response>,
        config: DeviceConfiguration
    ) {
        // Responses are paired with requests by position, so mpResponses must follow the order of
        // mpRequests, starting with any login/logout responses.
        val responses = ResponseReader(mpRequests, mpResponses)

        // skip the responses to leading login and logout requests
        try {
            responses.consumeLoginLogoutResponses()
        } catch (e: MpResponseException) {
            log.debug("Login/ logout could not be processed. ", e)
            // A missing login/logout response means no property was read, so the exception carries
            // no successful properties.
            throw IncompleteConfigurationException(e, DeviceException.Remedy.TRY_AGAIN)
        }

        // Properties handled so far. On the first response that cannot be processed the loop
        // stops, and these are reported as the partial result.
        val successProperties = mutableListOf<DeviceProperty>()
        for (deviceProperty in properties) {
            try {
                val propertyResponse = responses.readPropertyResponse(deviceProperty)
                // An MP error code is not treated as a failure. The property is marked undefined
                // and still counts as processed.
                if (propertyResponse.errorCode != null) {
                    log.debug(
                        "Failed to read value for device property ${deviceProperty.propertyName}, received MP error code ${propertyResponse.errorCode}")
                    config.markUndefined(deviceProperty)
                } else {
                    val rawValue = mpTunnelDataConverter.trimToLength(propertyResponse.data, deviceProperty)
                    val value = deviceProperty.type.extractData(
                        rawValue,
                        deviceProperty.isSigned,
                        deviceProperty.encoderDecoder)
                    log.debug("Read value '%s' for property device property %s", value, deviceProperty.propertyName)
                    config.setValue(deviceProperty, value, ConfigUpdateMode.CLEAR_DIRTY_FLAG_IF_SET)
                }
                // Reached both for a stored value and for a property marked undefined.
                successProperties.add(deviceProperty)
            } catch (e: MpResponseException) {
                log.debug("Response for property %s could not be processed. ", deviceProperty.propertyName)

                val propertyError = PropertyError(deviceProperty, e)
                val errorList = listOf(propertyError)
                // Properties after the failing one are neither read nor marked. The caller gets
                // only those already processed, plus this one error.
                throw IncompleteConfigurationException(
                    e,
                    successProperties,
                    DeviceException.Remedy.TRY_AGAIN,
                    errorList
                )
            }
        }
    }

    /**
     * Creates MP requests for reading a data pool.
     */
    fun createReadRequests(datapoolId: Int, length: Int, logoutBeforeRead: Boolean): List<MpRequest> {
        val builder = RequestListBuilder()
        // A logout is only prepended when the persistent log setting is on; logoutBeforeRead alone
        // adds nothing.
        if (logoutBeforeRead && settings.isPersistentLog) {
            builder.addLogout()
        }
        // datapoolId is truncated to 16 bits here.
        builder.addGetData(datapoolId.toShort(), length)
        return builder.build()
    }

    /**
     * Creates MP requests for reading a device's firmware version.
     */
    fun createFirmwareRequests(): List<MpRequest> =
        RequestListBuilder()
            .apply { addGetFirmware() }
            .build()

    /**
     * Creates MP requests for reading device properties.
     *
     *
     * The order of device properties in the list matches the order of MP request in the result
     * list offering correlation of request and response to the calling code.
     *
     * @param properties properties
     * @return list of MP Requests corresponding to the list of device properties.
     */
    fun createPropertyReadRequests(properties: List<DeviceProperty>): List<MpRequest> {
        val builder = RequestListBuilder()
        // Same logout rule as for data pool reads. ResponseReader skips its response before
        // reading the property responses.
        if (settings.isPersistentLog) {
            builder.addLogout()
        }
        for (property in properties) {
            // A property with neither a modelId nor a read operation adds no request.
            builder.addReadProperty(property)
        }
        return builder.build()
    }

    /**
     * Creates MP requests for reading of device serial number.
     *
     * @return list of MP Requests
     */
    fun createSerialNumberRequests() : List<MpRequest> =
        RequestListBuilder()
            .apply { addGetSerialNumber() }
            .build()

    /**
     * Creates MP requests for writing device properties from an existing configuration.
     */
    fun createWriteRequests(properties: List<DeviceProperty>, config: DeviceConfiguration): MpWriteRequests {
        // The serial number is only used for SET_MP_ADDRESS writes; without it that write fails
        // the state check.
        val builder = RequestListBuilder().withSerialNumber(config.serialNumber)
        if (settings.isPersistentLog) {
            // The login is placed first. Responses to leading login/logout requests are skipped
            // before any other response is read.
            builder.addLogin(mpLoginProvider.getMpLogin(config))
        }
        for (deviceProperty in properties) {
            val value = config.getPropertyValue(deviceProperty)
            val data = mpTunnelDataConverter.encodeValue(deviceProperty, value)
            log.debug(
                "Generating MP requests for writing property '%s' (value '%s' -> data '%s')",
                deviceProperty.propertyName, value, MpRequest.hexEncoding.encode(data))
            builder.addWriteProperty(deviceProperty, data)
        }

        // On MOCK-based devices, writing this property triggers a CRC update and config reload from EEPROM
        val crcTriggerProperty = config.deviceProfile.getPropertyByName("MockCrcUpdateAndRestartTrigger")

        val delayAfterWrite: Long
        if (crcTriggerProperty != null) {
            // The trigger write is appended after all property writes, so it is sent last. It and
            // the 300 ms delay apply only when at least one written property has access mode BOTH.
            // With the trigger in the profile but no such property, the delay is 100 ms; without
            // the trigger there is no delay.
            delayAfterWrite = if (properties.any { it.accessMode === PropertyAccessMode.BOTH}) {
                log.debug("Writing property MockCrcUpdateAndRestartTrigger to trigger CRC update " +
                        "and config reload from EEPROM on MOCK-based device")
                builder.addWriteProperty(crcTriggerProperty, ProfileValidator.headerBytes)
                300 // ms
            } else {
                100 // ms
            }
        } else {
            delayAfterWrite = 0
        }

        return MpWriteRequests(builder.build(), delayAfterWrite)
    }

    /**
     * Processes the responses to the given requests, which must contain exactly one response after login/logout.
     */
    @Throws(MpResponseException::class)
    fun processResponses(mpRequests: List<MpRequest>, mpResponses: List<Response>): Response {
        // Throws if no response follows the login/logout responses, or if any response is left
        // after the first one. A GET_DATA with its GET_NEXT_BLOCK responses counts as one.
        val responses = ResponseReader(mpRequests, mpResponses)
        responses.consumeLoginLogoutResponses()
        val propertyResponse = responses.readResponse()
        if (!responses.isExhausted) {
            throw MpResponseException("Unexpected additional response. ")
        }
        return propertyResponse
    }

    data class MpWriteRequests(val requestList: List<MpRequest>,
                               val delayAfterWriteMs: Long)


    /**
     * Mutable list of MP requests converted to an immutable list when build.
     */
    private class RequestListBuilder {
        /**
         * Requests keep the order in which the add methods are called, and response pairing
         * depends on that order.
         */
        private val builder: ImmutableList.Builder<MpRequest> = ImmutableList.builder()

        private var serialNumber: SerialNumber? = null

        /**
         * Adds a command to the set data request, optionally including serial filed.
         */
        fun addWriteProperty(deviceProperty: DeviceProperty, request: ByteArray) {
            val modelId = deviceProperty.modelId
            val mpCommand = deviceProperty.writeOperation
            // A modelId other than -1 is written as a data pool. Otherwise the write operation is
            // used, and a property with neither is skipped with only an error log.
            if (modelId != -1) {
                addSetData(modelId.toShort(), request)
            } else if (mpCommand != null) {
                addWriteWithSerial(mpCommand, request)
            } else {
                log.error(
                    "Neither modelId nor MP command for writing are defined for device property ${deviceProperty.propertyName}. Not generating write MP command."
                )
            }
        }

        /**
         * Adds a command to the get data request.
         */
        fun addReadProperty(deviceProperty: DeviceProperty) {
            val modelId = deviceProperty.modelId
            val mpCommand = deviceProperty.readOperation
            log.debug("Generating MP requests for reading property '%s'", deviceProperty.propertyName)

            // Same precedence as for writes. An operation-based read is sent without parameters.
            if (modelId != -1) {
                addGetData(modelId.toShort(), deviceProperty.length)
            } else if (mpCommand != null) {
                addCommand(mpCommand, ByteArray(0))
            } else {
                log.error("Neither modelId nor MP command for reading are defined for device property ${deviceProperty.propertyName}. Not generating read MP command.")
            }
        }

        /**
         * Sets the serial number to be included in write requests that need it.
         */
        fun withSerialNumber(serialNumber: SerialNumber?): RequestListBuilder {
            this.serialNumber = serialNumber
            return this
        }

        private fun addCommand(mpCommand: MpOperation, request: ByteArray) {
            addRequest(mpCommand, *request)
        }

        /**
         * Adds a command to login with the given ParameterSet.
         */
        fun addLogin(loginParameterSet: MpLogin) {
            addRequest(MpOperations.LOGIN, *loginParameterSet.toByteArray())
        }

        /**
         * Adds a command to logout.
         */
        fun addLogout() = addRequest(MpOperations.LOGOUT)

        /**
         * Adds a command to read the device serial number.
         */
        fun addGetSerialNumber() = addRequest(MpOperations.GET_SERIES_NO)

        /**
         * Adds a command to read the firmware version.
         */
        fun addGetFirmware() = addRequest(MpOperations.GET_FIRMWARE)

        /**
         * Adds commands to read the data from the given datapool, starting with the header block.
         */
        fun addGetData(datapoolId: Short, lengthIn: Int) {
            // the first 4 bytes are covered by the GET_DATA request
            var length = lengthIn - 4
            // The data pool id goes out as two big-endian bytes.
            val get_data = Shorts.toByteArray(datapoolId)
            addRequest(MpOperations.GET_DATA, *get_data)

            // Read the remaining data in blocks of 7 bytes
            val lengthRead = 7

            // start after header bytes with block number 1
            var blockNr = 1
            // stop when all data is read
            while (length > 0) {
                // Example: lengthIn 18 leaves 14 bytes, giving blocks 1 and 2 (14 -> 7 -> 0). A
                // lengthIn of 4 or less sends GET_DATA alone. Block numbers above 127 turn
                // negative when converted to a byte.
                addRequest(MpOperations.GET_NEXT_BLOCK, blockNr.toByte())
                length -= lengthRead
                blockNr++
            }
        }

        /**
         * Adds commands to set the data from the given datapool, continuing after the header block.
         */
        private fun addSetData(datapoolId: Short, data: ByteArray) {
            val dataLength = data.size

            // packing: 4 + 5 + 5 + ... encoding
            var writeLength = dataLength.coerceAtMost(4)

            // start with set data command
            var sq = 1 // sq starts with 1
            // Two bytes for the data pool id plus up to four data bytes. An empty array sends the
            // id only.
            val setData = ByteBuffer.allocate(writeLength + 2)
            setData.putShort(datapoolId)
            setData.put(data, 0, writeLength)
            addRequest(MpOperations.SET_DATA, *setData.array())

            // continue with blocks of length 5.

            // start after header bytes with block number
            var jumpBytes = writeLength
            // Example: 12 data bytes go out as SET_DATA with bytes 0..3, block 1 with bytes 4..8
            // and block 2 with bytes 9..11.
            while (jumpBytes < dataLength) {
                writeLength = dataLength - jumpBytes
                writeLength = writeLength.coerceAtMost(5)
                val nxtData = ByteBuffer.allocate(writeLength + 1)
                nxtData.put(sq.toByte()) // 1, 2, 3
                nxtData.put(data, jumpBytes, writeLength)
                addRequest(MpOperations.SET_NEXT_BLOCK, *nxtData.array())
                // Advancing by a full 5 is enough, since only the last block can be shorter and
                // the loop ends after it.
                jumpBytes += 5 // advance to the next block
                ++sq
            }
        }

        private fun addWriteWithSerial(mpCommand: MpOperation, data: ByteArray) {
            if (mpCommand == MpOperations.SET_MP_ADDRESS) {
                // Throws IllegalStateException when withSerialNumber was not given a serial
                // number.
                Preconditions.checkState(serialNumber != null, "Serial number must be set before adding ${mpCommand.symbolicName} request")
                val mpAddress = data[0]
                val sn = serialNumber!!.toByteArray()
                // Bytes 0 to 3 and 6 of the serial number, followed by the first data byte. So
                // data needs at least one byte and the serial at least seven.
                val request = byteArrayOf(sn[0], sn[1], sn[2], sn[3], sn[6], mpAddress)
                addCommand(mpCommand, request.copyOf(6))
            } else {
                addCommand(mpCommand, data)
            }
        }

        private fun addRequest(mpOperation: MpOperation, vararg data: Byte) {
            builder.add(createRequest(mpOperation, data))
            log.debug("Added %s", mpOperation)
        }

        /**
         * Returns a new unmodifiable list with the MP requests.
         */
        fun build(): List<MpRequest> {
            return builder.build()
        }
    }

    private class ResponseReader(private val requests: List<MpRequest>, responses: List<Response>) {
        private val responses: ListIterator<Response> = responses.listIterator()

        private class RequestResponsePair(val request: MpRequest, val response: Response)

        /**
         * Must be called in the order in which the property requests were built, after the
         * login/logout responses are consumed.
         */
        fun readPropertyResponse(deviceProperty: DeviceProperty): Response {
            log.debug("Processing MP responses for reading property '%s'", deviceProperty.propertyName)
            val usingModelId = deviceProperty.modelId != -1
            // For operation-based properties, the pending request must be that read operation;
            // otherwise the responses are out of step with the properties.
            if (!usingModelId && deviceProperty.readOperation != peekRequest().command) {
                val message = String.format(Locale.US, "Unexpected request type (expected: %s, was %s).", deviceProperty.readOperation, peekRequest())
                throw MpResponseException(message)
            }
            val response = readResponse()
            val valueLength = response.copyData()?.size
            // A response without data skips the length check, so its error code reaches the
            // caller.
            if (usingModelId && valueLength != null) {
                if (valueLength != deviceProperty.length) {
                    val message = String.format(Locale.US, "Received response payload length (%d) does not match data " + "length specified in property %s (%d).", valueLength, deviceProperty.propertyName, deviceProperty.length)
                    throw MpResponseException(message)
                }
            }
            return response
        }

        /**
         * Reads the next single or multiblock response.
         */
        fun readResponse(): Response {
            val propertyResponse: Response
            // A GET_DATA request starts a multiblock read, which also consumes its following
            // GET_NEXT_BLOCK pairs.
            propertyResponse = if (peekRequest().command == MpOperations.GET_DATA) {
                readMultiBlockResponse()
            } else {
                readSingleResponse()
            }
            return propertyResponse
        }

        /**
         * Reads the requested multiblock response and extracts and concatenates all data from individual block responses.
         *
         *
         * If any block response carries no data, an error response with code 16 is returned.
         */
        private fun readMultiBlockResponse(): Response {
            val blocks = ArrayList<Response>()
            blocks.add(
                MpCommunicator.extractResponseData(
                    MpOperations.GET_DATA,
                    nextPair().response))

            // Stops at the end of the responses, or at the first request that is not
            // GET_NEXT_BLOCK, since that one belongs to the next property.
            while (!isExhausted) {
                val command = MpOperations.GET_NEXT_BLOCK
                if (command != peekRequest().command) {
                    break
                }
                val block = extractResponseData(command, nextPair().response)
                blocks.add(block)
            }

            val blockData = blocks
                .mapNotNull(Response::copyData)

            // One block without data turns the whole read into error code 16, and the data of the
            // other blocks is dropped.
            return if (blockData.size != blocks.size) {
                Response.factory.ofErrorCode(16)
            } else {
                val resultData = ArrayList<Byte>()
                for (blockPayload in blockData) {
                    resultData.addAll(blockPayload.toList())
                }
                val response = resultData.toByteArray()
                Response.factory.ofData(response)
            }
        }

        private fun readSingleResponse(): Response {
            val pair = nextPair()
            val mpCommand = pair.request.command
            return MpCommunicator.extractResponseData(mpCommand, pair.response)
        }

        /**
         * Consume potential Login and Logout responses (responses order is importantly matching to the requests order).
         *
         * @throws MpResponseException if one of the Login or Logout responses is missing.
         */
        fun consumeLoginLogoutResponses() {
            for (request in requests) {
                // Only leading login/logout requests are matched; one that follows another request
                // is not skipped here.
                if (request.command == MpOperations.LOGIN || request.command == MpOperations.LOGOUT) {
                    if (responses.hasNext()) {
                        responses.next()
                    } else {
                        throw MpResponseException("No response for login or logout command).")
                    }
                } else {
                    break
                }
            }
        }

        /**
         * Returns the next request/response pair.
         */
        private fun nextPair(): RequestResponsePair {
            if (responses.hasNext()) {
                // Request and response share the iterator index, so response i is always paired
                // with request i.
                val pair = RequestResponsePair(requests[responses.nextIndex()],  responses.next())
                log.debug("Processing response %s for request %s", pair.response, pair.request)
                return pair
            } else {
                throw MpResponseException("No next request/response pair available on next. ")
            }
        }

        val isExhausted: Boolean
            get() = !responses.hasNext()

        private fun peekRequest(): MpRequest {
            return if (responses.hasNext()) {
                requests[responses.nextIndex()]
            } else {
                throw MpResponseException("No next request/response pair available on preview. ")
            }
        }
    }

    companion object {
        val log = AppLog.TagLogger(MpCommunicator::class.java)

        /**
         * Creates an MP request for the given operation and request parameters.
         */
        fun createRequest(mpOperation: MpOperation, data: ByteArray): MpRequest {
            val parameterTemplate = mpOperation.parameterTemplate
            if (parameterTemplate != null) {
                // The operation's template supplies the fixed request bytes. Data bytes go to
                // startRequestParameterBytes onward, so data needs at least
                // lengthRequestParameterBytes bytes. Example: start 2, length 3 puts data[0..2] at
                // positions 2..4.
                val payload = ByteBuffer.wrap(parameterTemplate)
                val length = mpOperation.lengthRequestParameterBytes
                for (i in 0 until length) {
                    payload.put(mpOperation.startRequestParameterBytes + i, data[i])
                }
                return MpRequest(mpOperation, payload.array())

            } else {
                // Without a template the data is sent unchanged.
                return MpRequest(mpOperation, data)
            }
        }

        fun extractResponseData(mpOperation: MpOperation, response: Response): Response {
            return response.transformData { responseData ->
                val length = mpOperation.lengthResponseParameterBytes.coerceAtMost(
                    responseData.size
                            - mpOperation.startResponseParameterBytes)
                var data: ByteArray
                // Example: with start 2 and length 4, a 10-byte response yields bytes 2..5 and a
                // 4-byte response bytes 2..3. A response no longer than the start offset yields
                // empty data, not an error.
                if (responseData.size <= mpOperation.startResponseParameterBytes) {
                    log.error("MpResponse for Command %s too small.", mpOperation.symbolicName)
                    data = ByteArray(0)
                } else {
                    data = responseData.copyOfRange(
                        mpOperation.startResponseParameterBytes,
                        mpOperation.startResponseParameterBytes + length
                    )
                }
                data
            }
        }
    }
}
