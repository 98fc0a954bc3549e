package ch.evvarix.nfcapp.devcom.impl

import marker.Marker

/**
 * Meta data about an operation that may be done on a MP slave device.
 *
 * There is a descriptive symbolic name.
 * The op code is handled as byte and may be written as hex in code: 0xF1.toByte()
 * The parameter set of a specific operation is basically an array of bytes.
 *
 * The request and response parameter ranges define start and length of the interesting parameters.
 *
 * Every operation may have its parameter defaults defined in [parameterTemplate].
 *
 * The [stringEncoding] defines the encoding used when the parameter set is read as a string.
 */
@Marker
data class MpOperation(
    val symbolicName: String?,
    val opCode: Byte,
    val startRequestParameterBytes: Int,
    val lengthRequestParameterBytes: Int,
    val startResponseParameterBytes: Int,
    val lengthResponseParameterBytes: Int,
    private val paramTemplate: ByteArray?,
    private val stringEncoding: String?
) {
    /**
     * Written by hand because a data class would compare the ByteArray by reference. Here the
     * template is compared by content, and two null templates count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as MpOperation

        if (symbolicName != other.symbolicName) return false
        if (opCode != other.opCode) return false
        if (startRequestParameterBytes != other.startRequestParameterBytes) return false
        if (lengthRequestParameterBytes != other.lengthRequestParameterBytes) return false
        if (startResponseParameterBytes != other.startResponseParameterBytes) return false
        if (lengthResponseParameterBytes != other.lengthResponseParameterBytes) return false
        if (paramTemplate != null) {
            if (other.paramTemplate == null) return false
            if (!paramTemplate.contentEquals(other.paramTemplate)) return false
        } else if (other.paramTemplate != null) return false
        if (stringEncoding != other.stringEncoding) return false

        return true
    }

    /**
     * Must stay consistent with equals, so the template contributes its content hash. Two
     * operations holding separate arrays with the same bytes therefore hash alike.
     */
    override fun hashCode(): Int {
        var result = symbolicName?.hashCode() ?: 0
        // The Byte widens to Int, so an op code such as 0xF1.toByte() adds a negative value.
        result = 31 * result + opCode
        result = 31 * result + startRequestParameterBytes
        result = 31 * result + lengthRequestParameterBytes
        result = 31 * result + startResponseParameterBytes
        result = 31 * result + lengthResponseParameterBytes
        result = 31 * result + (paramTemplate?.contentHashCode() ?: 0)
        result = 31 * result + (stringEncoding?.hashCode() ?: 0)
        return result
    }

    /**
     * Returns a copy so callers cannot change the stored bytes that equals and hashCode depend on.
     */
    val parameterTemplate: ByteArray?
        get() = if (paramTemplate == null) null else paramTemplate.copyOf()

    /**
     * Builder for [MpOperation]. A parameter template, if set, must be long enough to hold the request parameter range.
     */
    class Builder {

        private var symbolicName: String? = null
        // Op code and all ranges stay 0 unless their setters are called.
        private var opCode: Byte = 0
        private var startRequestParameterBytes: Int = 0
        private var lengthRequestParameterBytes: Int = 0
        private var startResponseParameterBytes: Int = 0
        private var lengthResponseParameterBytes: Int = 0
        private var paramTemplate: ByteArray? = null
        private var stringEncoding: String? = null

        fun build(): MpOperation {
            // A missing name throws IllegalStateException, while a short template throws
            // IllegalArgumentException.
            check(symbolicName != null) {
                "symbolicName must be specified."
            }
            val template = paramTemplate
            if (template != null) {
                // The request range must end within the template. For example, start 2 and length
                // 4 need at least 6 bytes. Without a template, no range is checked.
                if (startRequestParameterBytes + lengthRequestParameterBytes > template.size) {
                    throw IllegalArgumentException("Param template must be long enough to hold parameterRange.")
                }
            }
            return MpOperation(
                symbolicName,
                opCode,
                startRequestParameterBytes,
                lengthRequestParameterBytes,
                startResponseParameterBytes,
                lengthResponseParameterBytes,
                paramTemplate,
                stringEncoding
            )
        }

        fun setOpCode(opCode: Byte): Builder {
            this.opCode = opCode
            return this
        }

        fun setParameterTemplate(paramTemplate: ByteArray): Builder {
            // Cloned so that later writes to the caller's array do not reach this builder.
            this.paramTemplate = paramTemplate.clone()
            return this
        }

        fun setRequestParameterRange(startParamRange: Int, lengthParamRange: Int): Builder {
            this.startRequestParameterBytes = startParamRange
            this.lengthRequestParameterBytes = lengthParamRange
            return this
        }

        fun setResponseParameterRange(startResponseRange: Int, lengthResponseRange: Int): Builder {
            this.startResponseParameterBytes = startResponseRange
            this.lengthResponseParameterBytes = lengthResponseRange
            return this
        }

        fun setStringEncoding(stringEncoding: String?): Builder {
            this.stringEncoding = stringEncoding
            return this
        }

        fun setSymbolicName(symbolicName: String?): Builder {
            this.symbolicName = symbolicName
            return this
        }
    }

    /**
     * Prints the template bytes instead of the array identity.
     */
    override fun toString(): String {
        return "MpOperation(symbolicName=$symbolicName, opCode=$opCode, startRequestParameterBytes=$startRequestParameterBytes, lengthRequestParameterBytes=$lengthRequestParameterBytes, startResponseParameterBytes=$startResponseParameterBytes, lengthResponseParameterBytes=$lengthResponseParameterBytes, paramTemplate=${paramTemplate?.contentToString()}, stringEncoding=$stringEncoding)"
    }
}
