/*
 * Read-only, serializable record of one property's value with its dirty and undefined flags, the
 * form ConfigurationImpl keeps in its map and puts into a Bundle. Construction throws
 * IllegalArgumentException when an undefined entry carries a value, or when a non-null value is
 * not a String, SerialNumber or BigDecimal.
 */
package app.config

import ch.evvarix.nfcapp.model.raw.SerialNumber
import java.io.Serializable
import java.math.BigDecimal

data class DevicePropertyValue(
        val propertyValue: Any?,
        val isDirty: Boolean,
        val isUndefined: Boolean) : Serializable {
    init {
        if (isUndefined && propertyValue != null) {
            throw IllegalArgumentException("Undefined values cannot have a value")
        }
        checkSupportedClass(propertyValue)
    }

    companion object {

        /**
         * List of all classes which can be supported by this implementation.
         */
        private val supportedClasses = arrayOf(
                String::class.java,
                SerialNumber::class.java,
                BigDecimal::class.java
        )

        private fun checkSupportedClass(value: Any?) {
            if (value == null) {
                return
            }
            // isInstance also accepts subclasses of these types.
            if (supportedClasses.none { it.isInstance(value) }) {
                throw IllegalArgumentException("Unsupported object class ${value::class.java.name}")
            }
        }
    }
}
