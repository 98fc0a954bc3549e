package app.config

import ch.evvarix.nfcapp.model.config.MetaData
import ch.evvarix.nfcapp.model.raw.SerialNumber
import ch.evvarix.nfcapp.profile.DeviceProfile
import ch.evvarix.nfcapp.profile.DeviceProperty
import ch.evvarix.nfcapp.profile.DevicePropertyFilter
import configuration.ConfigFlag
import eeprom.EepromData

/**
 * The property values of one device, read from it or to be written to it, with the profile that describes them.
 */
interface DeviceConfiguration {
    var metaData: MetaData?
    var deviceProfile: DeviceProfile
    val serialNumber: SerialNumber?

    /** True if the device was powered (its tunnel accessible) when the configuration was read */
    val isPowered: Boolean get() = metaData?.isPowered ?: false

    fun hasConfigFlag(flag: ConfigFlag): Boolean = metaData?.hasDeviceFeature(flag) ?: false
    fun isDemoDevice(): Boolean
    fun isLocked(): Boolean
    fun hasDirtyEepromValues(): Boolean
    fun usesNfcAccessType(): Boolean
    fun loadEepromData(eepromData: EepromData?)
    fun requiresEepromWrite(forFilter: DevicePropertyFilter): Boolean
    fun isUndefined(property: DeviceProperty): Boolean

    /** True if a value (or an undefined mark) is held for [property] */
    fun containsProperty(property: DeviceProperty): Boolean

    /** True if a value is held for every property of the profile */
    fun isComplete(): Boolean
    fun getPropertyValue(property: DeviceProperty): Any?
    fun getPropertyValueByName(propertyName: String): Any?
    fun setPropertyValue(propertyName: String, newObjectValue: Any?, source: ConfigUpdateMode)
    fun setValue(property: DeviceProperty, value: Any?, source: ConfigUpdateMode)
    fun markUndefined(property: DeviceProperty)
    fun needsEepromAccess(deviceProperty: DeviceProperty): Boolean
    fun toEepromData(): EepromData?
    fun resetProperties(filter: DevicePropertyFilter): DeviceConfiguration
    fun describe(): String
}
