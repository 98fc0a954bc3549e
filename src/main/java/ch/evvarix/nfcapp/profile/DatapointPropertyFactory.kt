package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.devcom.impl.MpOperation
import java.math.BigDecimal
import java.math.BigInteger
import java.nio.ByteBuffer
import java.util.regex.Pattern

/**
 * Encapsulates the logic for mapping the different aspects of an NFC device profile onto a
 * [DeviceProperty]. As [DeviceProperty] is immutable, the mapping is done in an instance of this class.
 */
internal class DatapointPropertyFactory(private val datapointAccess: AspectSource) :
    AspectSource by datapointAccess {

    /**
     * The builder is mutable and is filled by the init steps; build reads it after construction.
     */
    private val builder = DeviceProperty.deviceProperty()

    /**
     * Because this is lazy, the exclusivity check runs on first use. Lookup order is
     * byteconversion, then default, then the assistant aspect.
     */
    private val baseType: BaseType by lazy {
        validateByteConversionExclusive("basetype")
        val identifier = getFirstAspectValue(
            AspectValueDef("byteconversion", "basetype"),
            AspectValueDef("default", "basetype"),
            AspectValueDef("belimoassistant", "basetype")
        ) ?: throw ProfileLoadException("Datapoint ${devicePropertyId}: Basetype must be specified in Default, Byteconversion or in EvvarixAssistantAspect.")
        BaseType.fromIdentifier(identifier)
    }

    private val format: DatapointFormat? by lazy {
        validateByteConversionExclusive("format")
        val formatIdentifier = getFirstAspectValue(
            AspectValueDef("byteconversion", "format"),
            AspectValueDef("default", "format"),
            AspectValueDef("belimoassistant", "format")
        )
        DatapointFormat.parse(formatIdentifier)
    }

    private val propertyType: PropertyType by lazy {
        when (baseType) {
            BaseType.BOOL -> PropertyType.INTEGER
            BaseType.TEXT -> {
                // A text datapoint becomes SERIAL only with a serial format. BOOL maps to INTEGER.
                if (format != null && DatapointFormatType.SERIAL == format!!.datapointFormatType) PropertyType.SERIAL else PropertyType.STRING
            }
            BaseType.INT -> PropertyType.INTEGER
            BaseType.REAL -> PropertyType.REAL
        }
    }

    private val restriction: String? by lazy {
        validateByteConversionExclusive("restriction")
        getFirstAspectValue(
            AspectValueDef("byteconversion", "restriction"),
            AspectValueDef("default", "restriction"),
            AspectValueDef("belimoassistant", "restriction")
        )
    }

    private val name: String by lazy {
        validateDefaultExclusive("name")
        getFirstAspectValue(
            AspectValueDef("default", "name"),
            AspectValueDef("belimoassistant", "name")
        ) ?: throw ProfileLoadException("Datapoint ${devicePropertyId}: Name must be specified in Default or in EvvarixAssistantAspect.")
    }

    private val access: String by lazy {
        validateDefaultExclusive("access")
        // The assistant's nfcAccess feature wins over the default access. validateDefaultExclusive
        // only checks the feature named "access", not nfcAccess.
        getFirstAspectValue(
            AspectValueDef("belimoassistant", "nfcAccess"),
            AspectValueDef("default", "access"),
            AspectValueDef("belimoassistant", "access")
        ) ?: throw ProfileLoadException("Datapoint ${devicePropertyId}: Access must be specified in Default or in EvvarixAssistantAspect.")
    }

    private val sampleValue: String? by lazy {
        validateExclusiveFeatures("sampleValue", "defaultValue")
        getFirstAspectValue(
            AspectValueDef("belimoassistant", "sampleValue"),
            AspectValueDef("belimoassistant", "defaultValue")
        )
    }

    /**
     * The order matters. applyDefaultAspect first resolves the name, type and signedness.
     * applyAllAspects must come last because its steps compare and overwrite the lengths set by
     * the earlier ones.
     */
    init {
        applyDefaultAspect()
        applySampleValue()
        applyAllAspects()
    }

    /**
     * Determines the [StringPropertyEncoderDecoder] based on the given [format] and [restriction] information.
     */
    private fun encoderDecoderFor(format: DatapointFormat?, restriction: String?): StringPropertyEncoderDecoder =
        when {
            // A format takes precedence over the restriction, so a "cs:utf-8" restriction only
            // yields UTF8 when no format is given. Formats without a matching case get NONE.
            format != null -> {
                when (format.datapointFormatType) {
                    DatapointFormatType.IP_ADDRESS -> {
                        // An IP address format without the v4 parameter gets no encoder.
                        if (format.hasParameter("v4")) StringPropertyEncoderDecoder.IPV4
                        else StringPropertyEncoderDecoder.NONE
                    }
                    DatapointFormatType.MAC_ADDRESS -> StringPropertyEncoderDecoder.MAC_ADDRESS
                    DatapointFormatType.FIRMWARE_VERSION -> StringPropertyEncoderDecoder.FIRMWARE_VERSION
                    DatapointFormatType.BINARY -> StringPropertyEncoderDecoder.BINARY
                    else -> StringPropertyEncoderDecoder.NONE
                }
            }
            "cs:utf-8" == restriction -> StringPropertyEncoderDecoder.UTF8
            else -> StringPropertyEncoderDecoder.NONE
        }

    /**
     * Parse a [String] representing an integer to a byte for construction of a MpOperation, returned value will be exactly one byte.
     */
    private fun parseByte(value: String): Byte = try {
        // This trims every character up to and including the space character, not just blanks.
        val parsedInt = value.trim { it <= ' ' }.toInt()
        // Values from -128 through 255 are accepted, so both signed and unsigned notations fit.
        // toByte keeps the low 8 bits, so "255" and "-1" yield the same byte.
        if (parsedInt < Byte.MIN_VALUE || parsedInt > 0xff)
            throw NumberFormatException("Value $parsedInt exceeds byte range.")
        parsedInt.toByte()
    } catch (e: NumberFormatException) {
        throw ProfileLoadException("Value '$value' can not be parsed as byte. Please use comma separated list of bytes.")
    }

    /**
      * Parse a [String] representing an range in the form of [1,5] for construction of a MpOperation, returns the start index and the length of the range.
     */
    private fun parseRange(range: String): IntArray {
        val parts = range.replace("\\[".toRegex(), "").replace("\\]".toRegex(), "")
            .split(",".toRegex())
            .dropLastWhile { it.isEmpty() }.toTypedArray()
        if (parts.size != 2)
            throw ProfileLoadException("Range '$range' can not parsed. Please use format [1,3]")
        try {
            val start = parts[0].trim { it <= ' ' }.toInt()
            // The end index is inclusive, so "[1,5]" gives start 1 and length 5. Brackets are
            // removed wherever they appear and a trailing empty element is dropped, so "[1,5,]"
            // still yields two parts.
            val length = parts[1].trim { it <= ' ' }.toInt() + 1 - start
            return intArrayOf(start, length)
        } catch (e: NumberFormatException) {
            throw ProfileLoadException("Range '$range' can not parsed. Please use format [1,3]")
        }
    }

    /**
     * Parse a [String] integer restriction (e.g. [10,20]) and apply it to the [DeviceProperty].
     */
    private fun applyIntegerRestriction(restriction: String) {
        val matcher = integerRestrictionPattern.matcher(restriction)
        if (matcher.matches()) {
            val min = BigInteger(matcher.group(1)!!)
            val max = BigInteger(matcher.group(2)!!)
            val length = computeLength(min, max, restriction)
            // Signedness follows only from the lower bound; the upper bound does not affect it.
            if (min.signum() < 0) {
                builder.signed()
            }
            builder.withLength(length)
        } else {
            throw ProfileLoadException("Datapoint ${devicePropertyId}: Unknown integer restriction $restriction")
        }
    }

    private fun parseTemplate(template: String): ByteArray {
        val parts = template.replace("\\[".toRegex(), "").replace("\\]".toRegex(), "")
            .split(",".toRegex())
            .dropLastWhile { it.isEmpty() }.toTypedArray()
        val buffer = ByteBuffer.allocate(parts.size)
        try {
            for (p in parts) {
                buffer.put(parseByte(p))
            }
            return buffer.array()
        } catch (e: NumberFormatException) {
            throw ProfileLoadException("Template '$template' can not be parsed. Please use comma separated list of bytes.")
        }
    }

    /**
     * [PropertyAccessMode] is set based on the aspects mpslavepoolaccess or mpslavedevice,
     * but only if the device supports the belimoassistant aspect, plus the eepromAccess aspect.
     */
    private fun applyAccessMode() {
        // Tunnel access needs assistant support as well as a pool or slave-device aspect. EEPROM
        // access needs only its aspect.
        val withTunnelAccess =
            DeviceProfileParser.supportsEvvarixAssistant(this) && (hasAspect("mpslavepoolaccess") || hasAspect(
                "mpslavedevice"
            ))
        val withEepromAccess = hasAspect("eepromAccess")
        builder.withAccessMode(
            when {
                withTunnelAccess && withEepromAccess -> PropertyAccessMode.BOTH
                withTunnelAccess -> PropertyAccessMode.MP_TUNNEL
                withEepromAccess -> PropertyAccessMode.EEPROM
                else -> PropertyAccessMode.NOT_ON_DEVICE
            }
        )
    }

    /**
     * The sample value is applied to the [DeviceProperty] builder.
     * In some cases the sample value is derived from the specified [PropertyType].
     * A refresh on configuration write as well as a close on write flag is written to the [DeviceProperty] builder.
     */
    private fun applySampleValue() {
        // sampleValue and defaultValue are mutually exclusive; whichever is present is parsed with
        // the property type.
        if (sampleValue != null) {
            try {
                val sampleValue = propertyType.parse(sampleValue!!)
                builder.withDefaultValue(sampleValue)
            } catch (e: Exception) {
                throw ProfileLoadException("Datapoint ${devicePropertyId}: SampleValue can not be parsed: ${sampleValue}")
            }
        } else if (hasNoDeviceAccess()) {
            when (propertyType) {
                PropertyType.INTEGER, PropertyType.REAL ->
                    builder.withDefaultValue(BigDecimal(0))
                PropertyType.STRING, PropertyType.SERIAL -> builder.withDefaultValue("")
                else -> Unit
            }
        }
        // Refresh after a configuration write is on unless explicitly disabled. Closing the NFC
        // connection on write is off unless enabled.
        val refreshOnConfigurationWrite =
            getBoolean("belimoassistant", "refreshOnConfigurationWrite", true)
        builder.setRefreshOnConfigurationWrite(refreshOnConfigurationWrite)
        val closeNfcConnectionOnWrite =
            getBoolean("belimoassistant", "closeNfcConnectionOnWrite", false)
        builder.setCloseNfcConnectionOnWrite(closeNfcConnectionOnWrite)
        if (hasAspectFeature("belimoassistant", "nfcChipSilenceTriggerValue")) {
            val triggerValue = getInt("belimoassistant", "nfcChipSilenceTriggerValue")
            builder.setNfcChipSilenceTriggerValue(triggerValue)
        }
    }

    /**
     * A datapoint is published in the cloud only if the default aspect is defined, if the sendToCloud flag in the
     * evvarixAssistant aspect is not set to false and if the name is publishable.
     * If privacy is true in the defaultAspect, it is persisted in the deviceProperty.
     */
    private fun applyCloudSettings(devicePropertyBuilder: DeviceProperty.Builder) {
        // All three conditions must hold; otherwise isPublishedInCloud stays false.
        devicePropertyBuilder.isPublishedInCloud(
            hasAspect("default")
                    && getBoolean("belimoassistant", "sendToCloud", true)
                    && CloudPublishFilter.isPublishable(name)
        )
        devicePropertyBuilder.isPrivacyRelevant(getBoolean("default", "privacy", false))
        devicePropertyBuilder.withDevicePropertyId(devicePropertyId)
        devicePropertyBuilder.softwareModuleVersionKey = getAspectValue("belimoassistant", "softwareModuleVersionKey")
    }

    private fun applyCloudUploadType() {
        // The upload type is taken only from the default aspect, even when byteconversion defines
        // the base type.
        if (hasAspect("default") && hasAspectFeature("default", "basetype")) {
            val basetype = getAspectValue("default", "basetype")!!
            val baseType = BaseType.fromIdentifier(basetype)
            builder.withCloudUploadType(baseType)
        }
    }

    /**
     * Sets the name, the type and the string encoder/decoder of the property. The flag <code>isPublishedInCloud<code/>
     * is set if all conditions are satisfied, otherwise it stays false. Also the privacy flag is read and set in the
     * [DeviceProperty]. The property is set writable depending on the access definition. If the property type is
     * integer, the signed flag and, for a fixpoint format, the scaling and offset are also evaluated.
     */
    private fun applyDefaultAspect() {
        val encoderDecoder =
            encoderDecoderFor(format, restriction)
        // Only empty strings are rejected here, because missing values have already thrown in the
        // lazy getters.
        if (access.isEmpty() || name.isEmpty()) {
            throw ProfileLoadException("Datapoint ${devicePropertyId}: Default aspect not specified correctly.")
        }
        builder.withName(name)
        builder.withType(propertyType)
        builder.withStringDecoderEncoder(encoderDecoder)
        applyCloudUploadType()
        // Any access value other than "rw" or "r" is rejected; "r" leaves the property read-only.
        when (access) {
            "rw" -> builder.writable()
            "r" -> {}
            else -> throw ProfileLoadException("Datapoint ${devicePropertyId}: Default aspect access type not specified correctly.")
        }
        // Signedness and fixpoint scaling only apply to INTEGER properties, which include BOOL.
        if (propertyType === PropertyType.INTEGER) {
            applySignedFlag()
            applyFixpointScaling()
        }
        applyCloudSettings(builder)
    }

    /**
     * The length is only set, if the property does not come from a device (evvarixAssistantOnly).
     * The length of an integer is computed from the MIN and MAX values as retrieved from the restriction.
     */
    private fun applyLength() {
        if (hasNoDeviceAccess()) {
            val restriction = restriction
            val basetype = baseType
            // Named restrictions map to fixed widths. Any other restriction must match the range
            // pattern, or applyIntegerRestriction throws.
            if (restriction != null && basetype === BaseType.INT) {
                when (restriction) {
                    "uint8" -> {
                        builder.withLength(1)
                        return
                    }
                    "uint16" -> {
                        builder.withLength(2)
                        return
                    }
                    "uint32" -> {
                        builder.withLength(4)
                        return
                    }
                    "uint64" -> {
                        builder.length = 8
                        return
                    }
                    "int8" -> {
                        builder.signed()
                        builder.withLength(1)
                        return
                    }
                    "int16" -> {
                        builder.signed()
                        builder.withLength(2)
                        return
                    }
                    "int32" -> {
                        builder.signed()
                        builder.withLength(4)
                        return
                    }
                    "int64" -> {
                        builder.signed()
                        builder.length = 8
                        return
                    }
                }
                applyIntegerRestriction(restriction)
            } else if (basetype === BaseType.TEXT) {
                // Text datapoints without device aspects get a fixed length of 256.
                builder.withLength(256)
            }
        }
    }

    /**
     * Sets the eeprom parameters.
     * There are validations to ensure that the data length in the eeprom aspect and the slave device/pool range is equal.
     */
    private fun applyEepromAspect() {
        if (hasAspect("eepromAccess")) {
            if (hasAspectFeature("eepromAccess", "dataBlockIndex")) {
                val blockIndex = getInt("eepromAccess", "dataBlockIndex")
                builder.withEepromDataBlockIndex(blockIndex)
            }
            val offset = getInt("eepromAccess", "eepromOffset")
            val numberOfBytes = getInt("eepromAccess", "numberOfBytes")

            // builder.length here is the length set by applyMpSlaveDevice or applyMpPoolAccess.
            // When a tunnel aspect is present, a differing numberOfBytes is rejected rather than
            // overwriting that length.
            if (DeviceProfileParser.supportsEvvarixAssistant(this) && (hasAspect("mpslavedevice") || hasAspect(
                    "mpslavepoolaccess"
                )) && builder.length != numberOfBytes
            ) {
                throw ProfileLoadException("Datapoint ${devicePropertyId}: Parameter ranges defined in TunnelAccess (${builder.length}) and data length in EEPROM (${numberOfBytes}) need to be equal.")
            }
            builder.withLength(numberOfBytes)
            builder.atAddress(offset)
        }
    }

    /**
     * The read and write operations and the length are set in case of an mpSlave definition.
     */
    private fun applyMpSlaveDevice() {

        if (hasAspect("mpslavedevice") && DeviceProfileParser.supportsEvvarixAssistant(this)) {
            val readCommandId = getAspectValue("mpslavedevice", "read-command-id")
            val readCommandOpCode = getAspectValue("mpslavedevice", "read-command-code")
            val readParamRangeTemplate = getAspectValue("mpslavedevice", "read-param-range")
            val readParamRequestTemplate =
                getAspectValue("mpslavedevice", "read-param-template")
            val writeCommandId = getAspectValue("mpslavedevice", "write-command-id")
            val writeCommandOpCode = getAspectValue("mpslavedevice", "write-command-code")
            val writeParamRangeTemplate = getAspectValue("mpslavedevice", "write-param-range")
            val writeParamRequestTemplate =
                getAspectValue("mpslavedevice", "write-param-template")
            val stringEncoding = getAspectValue("mpslavedevice", "str-encoding")
            // For the read operation the param range describes the response; for the write
            // operation it describes the request.
            val readOperation = buildMpOperation(
                readCommandId, readCommandOpCode, readParamRequestTemplate, null, readParamRangeTemplate, stringEncoding
            )
            val writeOperation = buildMpOperation(
                writeCommandId, writeCommandOpCode, writeParamRequestTemplate, writeParamRangeTemplate, null, stringEncoding
            )
            // Only the read operation is required. The write operation stays null when its id or
            // code is missing.
            if (readOperation == null) {
                throw ProfileLoadException("Read operation needs to be specified.")
            }
            builder.withReadOperation(readOperation)
            builder.withWriteOperation(writeOperation)
            // The length of a slave-device datapoint is the number of response parameter bytes of
            // the read operation.
            builder.withLength(readOperation.lengthResponseParameterBytes)
        }
    }

    /**
     * The length is set for MP slave pool.
     */
    private fun applyMpPoolAccess() {

        if (hasAspect("mpslavepoolaccess") && DeviceProfileParser.supportsEvvarixAssistant(this)) {

            val modelId = getInt("mpslavepoolaccess", "pool-id")
            val paramRange =
                getIntRange("mpslavepoolaccess", "param-range")
            // The range is inclusive, so [3,6] gives a length of 4.
            builder.withLength(paramRange[1] - paramRange[0] + 1)
            builder.withModelId(modelId)
        }
    }

    /**
     * Information about scaling, offset and decimal places are added to the [DeviceProperty] builder.
     */
    private fun applyFixpointScaling() {
        if (format != null && DatapointFormatType.FIXPOINT == format!!.datapointFormatType) {
            val scaling = format!!.getDoubleParameter("scaling")
            val offset = format!!.getDoubleParameter("offset")
            val decimalPlaces = format!!.getIntParameter("dp")
            builder.withScaling(scaling).withOffset(offset).withDecimalPlaces(decimalPlaces)
        }
    }

    /**
     * The value of the (signed) restriction is checked. Based on the given value the information is added
     * to the [DeviceProperty] builder.
     */
    private fun applySignedFlag() {
        if (hasAspect("byteconversion")) {
            // With a byteconversion aspect the signed feature is mandatory. Its value then decides
            // signedness, defaulting to false.
            if (getAspectValue("byteconversion", "signed") == null) {
                throw ProfileLoadException("Datapoint ${devicePropertyId}: with BaseType int and ByteConversion aspect is missing signed value. ")
            }
            if (getBoolean("byteconversion", "signed", false)) {
                builder.signed()
            }
        } else {
            val restriction = restriction
            when {
                // Without a byteconversion aspect and without a restriction, integers default to
                // signed. For a range restriction, signedness is left to applyIntegerRestriction,
                // which only runs for datapoints without device aspects.
                restriction == null || "int64" == restriction || "int32" == restriction || "int16" == restriction || "int8" == restriction -> {
                    builder.signed()
                }
                "uint64" == restriction || "uint32" == restriction || "uint16" == restriction || "uint8" == restriction -> {
                    // do nothing
                }
                integerRestrictionPattern.matcher(restriction).matches() -> {
                    // range restriction, accepted as is
                }
                else -> {
                    throw ProfileLoadException("Datapoint ${devicePropertyId}: Restriction value: $restriction can not be interpreted by app.")
                }
            }
        }
    }

    /**
     * All mapping methods are called.
     */
    private fun applyAllAspects() {
        // Tunnel definitions set the length before applyEepromAspect checks it against
        // numberOfBytes. applyLength runs last and only touches properties that have no device
        // aspect.
        applyAccessMode()
        applyMpSlaveDevice()
        applyMpPoolAccess()
        applyEepromAspect()
        applyLength()
    }

    /**
     * The length in bytes is computed from the range spanned by the given bounds.
     */
    private fun computeLength(
        min: BigInteger,
        max: BigInteger,
        restriction: String
    ): Int {
        // This picks the smallest width that holds both bounds. In the unsigned branch, a max of
        // 255 gives 1, 256 gives 2 and 65536 gives 4. In the signed branch, [-128,127] gives 1 and
        // [-129,0] gives 2.
        if (min <= max) {
            when {
                min.isInUInt64Range() && max.isInUInt64Range() -> {
                    return when {
                        max > BigInteger("ffffffff", 16) -> 8
                        max > BigInteger("ffff", 16) -> 4
                        max > BigInteger("ff", 16) -> 2
                        else -> 1
                    }
                }
                min.isInInt64Range() && max.isInInt64Range() -> {
                    return when {
                        min >= BigInteger("-80000000", 16) && max <= BigInteger("7fffffff", 16) ->
                            when {
                                min < BigInteger("-8000", 16) || max > BigInteger("7fff", 16) ->
                                    4
                                min < BigInteger("-80", 16) || max > BigInteger("7f", 16) ->
                                    2
                                else -> 1
                            }
                        else -> 8
                    }
                }
                // Bounds outside both 64-bit integer ranges but still within double range are
                // stored in 8 bytes.
                min.isInDoubleRange() && max.isInDoubleRange() -> {
                    return 8
                }
                else -> {
                    throw ProfileLoadException("Datapoint ${devicePropertyId}: Invalid restriction $restriction")
                }
            }
        } else {
            throw ProfileLoadException("Datapoint ${devicePropertyId}: Invalid restriction $restriction")
        }
    }

    /**
     * Throws an exception if a feature that must only be specified in the defaultAspect is also present in the evvarixAssistantAspect.
     */
    private fun validateDefaultExclusive(evvarixAssistantFeature: String) {
        // Only the presence of the default aspect makes the assistant feature forbidden.
        if (hasAspect("default") && hasAspectFeature(
                "belimoassistant",
                evvarixAssistantFeature
            )
        ) {
            throw ProfileLoadException("Datapoint ${devicePropertyId}: $evvarixAssistantFeature must not be specified in " +
                    "EvvarixAssistantAspect, if ByteConversionAspect or DefaultAspect exist.")
        }
    }

    /**
     * Throws an exception if a feature that must only be specified in the byteconversion or defaultAspect is also present
     * in the evvarixAssistantAspect.
     */
    private fun validateByteConversionExclusive(evvarixAssistantFeature: String) {
        // Either a byteconversion or a default aspect makes the assistant feature forbidden.
        if (hasAnyAspect("byteconversion", "default") && hasAspectFeature(
                "belimoassistant",
                evvarixAssistantFeature
            )
        ) {
            throw ProfileLoadException("Datapoint ${devicePropertyId}: $evvarixAssistantFeature must not be specified in " +
                    "EvvarixAssistantAspect, if ByteConversionAspect or DefaultAspect exist.")
        }
    }

    /**
     * Throws an exception if more than one of the given features in the evvarixAssistant aspect is set.
     */
    private fun validateExclusiveFeatures(vararg evvarixAssistantFeatures: String) {
        val definedFeatures = evvarixAssistantFeatures
            .filter { hasAspectFeature("belimoassistant", it) }
        if (definedFeatures.size > 1) {
            throw ProfileLoadException("Datapoint ${devicePropertyId}: ${evvarixAssistantFeatures.joinToString(", ")} may not " +
                    "be specified at the same time.")
        }
    }
    /**
     * This checks aspect presence only, regardless of assistant support. A slave-device aspect on
     * its own therefore suppresses the defaults and lengths derived in applySampleValue and
     * applyLength.
     */
    private fun hasNoDeviceAccess() =
        !hasAspect("eepromAccess")
                && !hasAspect("mpslavedevice")
                && !hasAspect("mpslavepoolaccess")

    /***
     * Constructs a [MpOperation] from the given input parameters.
     */
    private fun buildMpOperation(
        symbolicName: String?,
        opCode: String?,
        requestTemplate: String?,
        requestRangeString: String?,
        responseRangeString: String?,
        stringEncoding: String?
    ): MpOperation? {
        // Both the symbolic name and the opcode must be present; otherwise no operation is built
        // and null is returned.
        if (symbolicName != null && opCode != null) {
            val opBuilder = MpOperation.Builder()
                .setSymbolicName(symbolicName)
                .setOpCode(parseByte(opCode))
                .setStringEncoding(stringEncoding)
            // An empty template "[]" is treated the same as no template.
            if (requestTemplate != null && requestTemplate != "[]") {
                opBuilder.setParameterTemplate(parseTemplate(requestTemplate))
            }
            val requestRange =
                if (requestRangeString == null) null else parseRange(requestRangeString)
            requestRange?.let { opBuilder.setRequestParameterRange(it[0], it[1]) }
            val responseRange =
                if (responseRangeString == null) null else parseRange(responseRangeString)
            if (responseRange != null) {
                opBuilder.setResponseParameterRange(responseRange[0], responseRange[1])
            }

            // Rejections from the operation builder are rethrown as ProfileLoadException, so
            // profile errors share one exception type.
            try {
                return opBuilder.build()
            } catch (e: IllegalArgumentException) {
                throw ProfileLoadException("MpCommand was not specified correctly: ${e.message}.")
            }
        }
        return null
    }

    /**
     * Builds the [DeviceProperty].
     */
    fun build(): DeviceProperty {
        return builder.build()
    }

    companion object {

        /**
         * An integer restriction consists of two numbers in "[]" separated by a comma
         */
        private val integerRestrictionPattern = Pattern.compile("^\\[([-+]?[0-9]+),([-+]?[0-9]+)]$")
    }
}
