/*
 * An IOException that carries a Remedy hint for the failure. Every constructor funnels into the
 * three-argument one, which sets the message, cause and remedy; nested subclasses cover a wrong
 * device type and a wrong serial number.
 */
package app.connection

import java.io.IOException

open class DeviceException : IOException {

    val remedy: Remedy

    enum class Remedy {
        TRY_AGAIN,
        TURN_POWER_ON,
        BLE_COMMUNICATION_ERROR,
        PROFILE_MISMATCH,
        EEPROM_UNINITIALIZED,
        WRONG_POWER_STATE,
        WRONG_DEVICE,
        WRONG_DEVICE_TYPE,
        UNSUPPORTED_TAG,
        NOT_ALL_VALUES_WRITTEN,
        WRITE_STOPPED_ON_CLOSE_NFC_CONNECTION_FLAG,
        USE_NEW_DEVICE
    }

    constructor(message: String?, remedy: Remedy) : this(message, null, remedy)

    /**
     * Uses the cause's toString() as the message, or null when the cause is null.
     */
    constructor(cause: Exception?, hint: Remedy) : this(cause?.toString(), cause, hint)

    constructor(message: String?, cause: Exception?, hint: Remedy) : super(message, cause) {
        remedy = hint
    }

    open class WrongDeviceException(message: String?, private val expected: String, private val actual: String, hint: Remedy) :
        DeviceException(message, hint) {
        /**
         * Builds the message from both strings and fixes the remedy to WRONG_DEVICE_TYPE.
         */
        constructor(expected: String, actual: String) :
                this("Wrong device type. Expected $expected, found $actual.", expected, actual, Remedy.WRONG_DEVICE_TYPE)
    }

    /**
     * Uses the same message pattern as the type mismatch, but with remedy WRONG_DEVICE.
     */
    class WrongSerialNumberException(expectedSerialNumber: String, actualSerialNumber: String) :
        WrongDeviceException("Wrong device. Expected $expectedSerialNumber, found $actualSerialNumber.", expectedSerialNumber, actualSerialNumber, Remedy.WRONG_DEVICE)
}
