/*
 * Stores one EEPROM region as a ByteBuffer whose first byte sits at EEPROM address offset, and
 * reads or writes single property values in it. Each access maps the property's address to a
 * buffer index via toBufferIndex, positions the buffer there, and decodes or encodes
 * property.length bytes according to the property type. The buffer uses ByteBuffer's default
 * big-endian order.
 */
package app.config

import block.ByteBlock
import ch.evvarix.nfcapp.model.raw.SerialNumber
import ch.evvarix.nfcapp.profile.DeviceProperty
import ch.evvarix.nfcapp.profile.PropertyType
import ch.evvarix.nfcapp.profile.StringPropertyEncoderDecoder
import java.math.BigDecimal
import java.nio.ByteBuffer

class EepromByteBlock constructor(override val offset: Int) : ByteBlock {

    private var buffer: ByteBuffer = ByteArray(0).toBuffer()

    /**
     * The getter returns the buffer's backing array, so edits to it change the block; the setter
     * wraps a copy of the given array.
     */
    override var bytes: ByteArray
        get() {
            return buffer.array()
        }
        set(value) {
            buffer = value.toBuffer()
        }

    /**
     * Sets the position before each relative get, since earlier calls leave it moved; reading past
     * the buffer end throws BufferUnderflowException.
     */
    override fun readValue(property: DeviceProperty): Any {
        require(property.accessMode.hasEepromAccess())
        val byteData = ByteArray(property.length)
        buffer.position(toBufferIndex(property))
        buffer.get(byteData)
        return property.type.extractData(byteData, property.isSigned, property.encoderDecoder)
    }

    override fun writeValue(property: DeviceProperty, value: Any?) {
        require(property.accessMode.hasEepromAccess())
        // Other property types write nothing.
        when (property.type) {
            PropertyType.INTEGER -> writeNumber(property, value)
            PropertyType.REAL -> writeFloatingPoint(property, value)

            PropertyType.STRING -> writeString(toBufferIndex(property), value.toString(), property.length, property.encoderDecoder)
            PropertyType.SERIAL -> if (value is SerialNumber) {
                buffer.position(toBufferIndex(property))
                buffer.put(value.toByteArray())
            } else {
                throw IllegalArgumentException("Value of property ${property.propertyName} is expected to be of type SerialNumber, but is of type " + "${value?.javaClass?.simpleName ?: "null"} with value $value")
            }
            else -> {}
        }
    }

    override fun toString(): String {
        return String.format("%s:", EepromByteBlock::class.java.simpleName)
    }

    /**
     * Writes big-endian at an absolute index after narrowing the BigDecimal: with address 0x110,
     * offset 0x100, length 2 and value 300, bytes 0x01 0x2C land at indexes 16 and 17; with length
     * 1 the same value keeps only its low byte, 44.
     */
    private fun writeNumber(property: DeviceProperty, value: Any?) {
        if (value is BigDecimal) {
            when (property.length) {
                1 -> buffer.put(toBufferIndex(property), value.toByte())
                2 -> buffer.putShort(toBufferIndex(property), value.toShort())
                4 -> buffer.putInt(toBufferIndex(property), value.toInt())
                8 -> buffer.putLong(toBufferIndex(property), value.toLong())
                else -> throw RuntimeException("Illegal number length " + property.length + " of " + property.propertyName)
            }
        } else {
            throw IllegalArgumentException("Value of property ${property.propertyName} is expected to be of type Number, but is of type " +
                    "${value?.javaClass?.simpleName ?: "null"} with value $value")
        }

    }

    /**
     * Length 4 stores a float; any other length stores an 8-byte double.
     */
    private fun writeFloatingPoint(property: DeviceProperty, value: Any?) {
        if (value is BigDecimal) {
            if (property.length == 4) {
                buffer.putFloat(toBufferIndex(property), value.toFloat())
            } else {
                buffer.putDouble(toBufferIndex(property), value.toDouble())
            }
        } else {
            throw IllegalArgumentException("Value of property ${property.propertyName} is expected to be of type Number, but is of type " +
                    "${value?.javaClass?.simpleName ?: "null"} with value $value")
        }
    }

    /**
     * Relative put from the given position; a null encoding leaves the bytes unchanged, and an
     * encoding longer than the space left throws BufferOverflowException.
     */
    private fun writeString(position: Int, string: String, length: Int, encoderDecoder: StringPropertyEncoderDecoder) {
        val bytes = encoderDecoder.encode(string, length)
        if (bytes != null) {
            buffer.position(position)
            buffer.put(bytes)
        }
    }

    /**
     * Only the lower bound is checked here; an index past the end is rejected by the ByteBuffer
     * access that follows.
     */
    private fun toBufferIndex(property: DeviceProperty): Int {
        val index = property.address - offset
        check(index >= 0) {
            String.format(
                    "Property '%s' has illegal EEPROM address (0x%x). Addresses must be greater than global EEPROM offset (0x%x)",
                    property.propertyName, property.address, offset)
        }
        return index
    }

    private companion object {
        private fun ByteArray.toBuffer(): ByteBuffer {
            return ByteBuffer.wrap(copyOf())
        }
    }
}
