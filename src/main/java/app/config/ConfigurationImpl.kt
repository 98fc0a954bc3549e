/*
 * Keeps one device's configuration as a value per profile property, each flagged dirty or
 * undefined, alongside the raw EEPROM blocks those values are decoded from and encoded back into.
 * loadEepromData wraps incoming blocks and decodes the EEPROM-stored properties as clean values;
 * setValue marks real changes dirty; toEepromData encodes the dirty EEPROM-stored values into the
 * blocks and exports them. Which shared-access properties count as EEPROM-stored depends on
 * metaData's tunnel state at the time of each call. The whole state round-trips through a Bundle,
 * and injectDependencies must run before readFromBundle or EEPROM work.
 */
package app.config

import android.content.Context
import android.os.Build
import android.os.Bundle
import block.ByteBlock
import ch.evvarix.nfcapp.di.ConfigurationImplInjectorProvider
import ch.evvarix.nfcapp.model.config.BundleData
import ch.evvarix.nfcapp.model.config.MetaData
import ch.evvarix.nfcapp.model.eeprom.EepromDataBlock
import ch.evvarix.nfcapp.model.raw.SerialNumber
import ch.evvarix.nfcapp.profile.DeviceProfile
import ch.evvarix.nfcapp.profile.DeviceProfileFactory
import ch.evvarix.nfcapp.profile.DeviceProperty
import ch.evvarix.nfcapp.profile.DevicePropertyFilter
import ch.evvarix.nfcapp.profile.ProfileValidator
import ch.ergon.android.util.ByteUtils
import com.google.common.base.MoreObjects
import configuration.ConfigFlag
import configuration.CorrelationId
import app.config.DeviceConfiguration
import eeprom.EepromData
import java.math.BigDecimal
import javax.inject.Inject
import app.bytes.ByteWrapperFactory

class ConfigurationImpl : BundleData<ConfigurationImpl>, DeviceConfiguration {
    override var metaData: MetaData? = null
        set(newMetaData) {
            field = newMetaData
        }

    /**
     * Lateinit injected fields throw UninitializedPropertyAccessException if used before
     * injectDependencies, whether directly or through eepromOnlyPredicate.
     */
    @Inject
    lateinit var context: Context

    @Inject
    lateinit var byteWrapperFactory: ByteWrapperFactory

    @Inject
    lateinit var deviceProfileFactory: DeviceProfileFactory

    @Inject
    lateinit var specialPurposeProperties: ProfileValidator

    /**
     * Set by the one-argument constructor or by readFromBundle; after the no-argument constructor,
     * methods that read it throw until one of those has set it.
     */
    override lateinit var deviceProfile: DeviceProfile

    /**
     * Insertion-ordered, which fixes the order of describe and writeToBundle output; a missing key
     * means the property never got a value, which is what isComplete checks.
     */
    private val propertyValues = LinkedHashMap<DeviceProperty, DevicePropertyValue>()
    /**
     * Index i must match property.eepromDataBlockIndex; rebuilt by loadEepromData and
     * readFromBundle.
     */
    private val dataBlocks = mutableListOf<ByteBlock>()
    var correlationId: CorrelationId = CorrelationId()

    // EEPROM-only properties that are not access control properties
    private val eepromOnlyPredicate: (DeviceProperty) -> Boolean = { deviceProperty ->
        val propertyAccessMode = deviceProperty.accessMode
        val isEepromOnly = propertyAccessMode.hasOnlyEepromAccess()
        isEepromOnly && !specialPurposeProperties.isAccessControlProperty(deviceProperty)
    }

    constructor() : super()

    constructor(deviceProfile: DeviceProfile) : super() {
        this.deviceProfile = deviceProfile
    }

    override fun isDemoDevice(): Boolean {
        return hasConfigFlag(ConfigFlag.IS_DEMO_DEVICE)
    }

    /**
     * Without metaData the device is reported unlocked.
     */
    override fun isLocked(): Boolean {
        return metaData?.run { isPowered && !isTunnelActive } ?: false
    }

    /**
     * Counts exactly what writeDirtyValuesToEeprom would write.
     */
    override fun hasDirtyEepromValues(): Boolean {
        return propertyValues.any { isStoredInEeprom(it.key) && it.value.isDirty }
    }

    override val serialNumber: SerialNumber?
        get() {
            return deviceProfile.getPropertyByName("DeviceMpSerialNumber")?.let { getPropertyValue(it) as SerialNumber? }
        }

    /**
     * Checked first because getPropertyValueByName throws for unknown names; BigDecimal.toInt
     * truncates, so 1.5 also counts as 1.
     */
    override fun usesNfcAccessType(): Boolean {
        return deviceProfile.hasPropertyWithName("SelectNfcAccessType") &&
                getPropertyValueByName("SelectNfcAccessType").let { it is BigDecimal && it.toInt() == 1 }
    }

    /**
     * Blocks are rebuilt before applyEepromValues reads them; with null eepromData no blocks
     * exist, and any EEPROM-stored property then makes the block lookup throw
     * IndexOutOfBoundsException.
     */
    override fun loadEepromData(eepromData: EepromData?) {
        dataBlocks.clear()

        val eepromDataBlocks = eepromData?.blocks ?: emptyList()
        eepromDataBlocks.forEach { meeDataBlock ->
            dataBlocks.add(byteWrapperFactory.createByteWrapper(meeDataBlock.data, meeDataBlock.dataOffset))
        }
        applyEepromValues()
    }

    fun isNfcSilenced(deviceProperty: DeviceProperty): Boolean {
        return deviceProperty.nfcChipSilenceTriggerValue != null && hasConfigFlag(ConfigFlag.NFC_SILENCE_FLAG)
    }

    private fun hasMatchingEepromProperty(forFilter: DevicePropertyFilter): Boolean =
            deviceProfile.properties.any { forFilter.includes(it) && eepromOnlyPredicate.invoke(it) }

    /**
     * True whenever metaData exists with the tunnel inactive; otherwise only if the filter covers
     * an EEPROM-only, non-access-control property.
     */
    override fun requiresEepromWrite(forFilter: DevicePropertyFilter): Boolean {
        val isMeeConfig = metaData?.isTunnelActive?.not() ?: false
        return isMeeConfig || hasMatchingEepromProperty(forFilter)
    }

    /**
     * Properties with EEPROM-only access always count; those with non-exclusive EEPROM access
     * count only while metaData exists and the tunnel is inactive, so not when metaData is null.
     */
    private fun isStoredInEeprom(property: DeviceProperty): Boolean {
        return when {
            property.accessMode.hasOnlyEepromAccess() -> true
            property.accessMode.hasEepromAccess() -> metaData?.isTunnelActive?.not() ?: false
            else -> false
        }
    }

    /**
     * Loaded values are stored clean, so pending edits to these properties are replaced; undefined
     * entries survive because setValue skips them.
     */
    private fun applyEepromValues() {
        deviceProfile.properties.asSequence().filter { isStoredInEeprom(it) }.forEach {
            val value = dataBlocks[it.eepromDataBlockIndex].readValue(it)
            setValue(it, value, ConfigUpdateMode.CLEAR_DIRTY_FLAG_IF_SET)
        }
    }

    fun isDirty(property: DeviceProperty): Boolean {
        return propertyValues[property]?.isDirty ?: false
    }

    override fun isUndefined(property: DeviceProperty): Boolean {
        return propertyValues[property]?.isUndefined ?: false
    }

    override fun containsProperty(property: DeviceProperty): Boolean = propertyValues.containsKey(property)

    override fun isComplete(): Boolean = deviceProfile.properties.all { propertyValues.containsKey(it) }

    override fun getPropertyValue(property: DeviceProperty): Any? {
        return propertyValues[property]?.propertyValue
    }

    override fun getPropertyValueByName(propertyName: String): Any? {
        return deviceProfile.getPropertyByName(propertyName).let {
            requireNotNull(it) { "Device profile ${deviceProfile.name} does not have a property named $propertyName" }
            getPropertyValue(it)
        }
    }

    override fun setPropertyValue(propertyName: String, newObjectValue: Any?, source: ConfigUpdateMode) {
        deviceProfile.getPropertyByName(propertyName).let {
            requireNotNull(it) { "Device profile ${deviceProfile.name} does not have a property named $propertyName" }
            setValue(it, newObjectValue, source)
        }
    }

    override fun setValue(property: DeviceProperty, value: Any?, source: ConfigUpdateMode) {
        if (isUndefined(property)) {
            // Cannot set values on undefined properties
            return
        }

        // A missing entry reads as null, so setting null on a never-set property returns below
        // without adding an entry.
        val isEqual = getPropertyValue(property) == value
        val wasDirty = isDirty(property)
        val isDirty = when (source) {
            // Equals wasDirty || !isEqual: clean 5 set to 6 becomes dirty, and setting it back to
            // 5 keeps it dirty; only CLEAR_DIRTY_FLAG_IF_SET clears the flag.
            ConfigUpdateMode.SET_DIRTY_FLAG_IF_CHANGED -> !(wasDirty.not() && isEqual)
            ConfigUpdateMode.CLEAR_DIRTY_FLAG_IF_SET -> false
        }
        if (isEqual && wasDirty == isDirty) {
            // No change
            return
        }
        propertyValues[property] = DevicePropertyValue(value, isDirty, false)
    }

    /**
     * Undefined entries carry no value and make later setValue calls no-ops; only readFromBundle
     * replaces them.
     */
    override fun markUndefined(property: DeviceProperty) {
        propertyValues[property] = DevicePropertyValue(null, false, true)
    }

    override fun needsEepromAccess(deviceProperty: DeviceProperty): Boolean {
        return deviceProperty.accessMode.hasEepromAccess() ||
                deviceProperty.accessMode.isNotOnDevice || isNfcSilenced(deviceProperty)
    }

    /**
     * Null when nothing was loaded; dirty values are written into the blocks first so the export
     * contains them, and their dirty flags stay set.
     */
    override fun toEepromData(): EepromData? {
        if (dataBlocks.isEmpty()) {
            return null
        }
        writeDirtyValuesToEeprom()
        val eepromDataBlocks = mutableListOf<EepromDataBlock>()

        dataBlocks.forEach {
            eepromDataBlocks.add(EepromDataBlock(it.bytes, it.offset))
        }
        return EepromData(eepromDataBlocks)
    }

    private fun writeDirtyValuesToEeprom() {
        propertyValues.filter { isStoredInEeprom(it.key) && it.value.isDirty }.forEach {
            dataBlocks[it.key.eepromDataBlockIndex].writeValue(it.key, it.value.propertyValue)
        }
    }

    /**
     * Defaults go in clean, so toEepromData will not write them unless they are changed again;
     * undefined properties are skipped.
     */
    override fun resetProperties(filter: DevicePropertyFilter): DeviceConfiguration {
        val filtered = deviceProfile.properties.filter { filter.includes(it) }
        filtered.forEach {
            setValue(it, it.defaultValue, ConfigUpdateMode.CLEAR_DIRTY_FLAG_IF_SET)
        }
        return this
    }

    override fun describe(): String {
        val helper = MoreObjects.toStringHelper(this).add("deviceProfile", deviceProfile.name)
        propertyValues.forEach { (property, value) -> helper.add(property.propertyName, value.propertyValue) }
        return helper.toString()
    }

    override fun toString(): String {
        return String.format("%s: [%s]", ConfigurationImpl::class.java.simpleName, dataBlocks.toString())
    }

    override val injectionContext: Context
        get() {
            return context
        }

    /**
     * The application context must implement ConfigurationImplInjectorProvider; a null context
     * throws IllegalArgumentException.
     */
    override fun injectDependencies(contextForInjection: Context?) {
        contextForInjection?.apply {
            (applicationContext as ConfigurationImplInjectorProvider).injector().inject(this@ConfigurationImpl)
        } ?: throw IllegalArgumentException("No context provided for injection after create.")
    }

    /**
     * Block keys are indexed by position, metaData is nested only when present, and each property
     * value is stored under its bare property name; readFromBundle reads the same keys.
     */
    override fun writeToBundle(bundle: Bundle) {
        bundle.putInt("configuration.numberOfDataBlocks", dataBlocks.size)
        for (ii in dataBlocks.indices){
            bundle.putString("configuration.bytes.$ii", ByteUtils.encodeHex(dataBlocks[ii].bytes))
            bundle.putInt("configuration.eepromOffset.$ii", dataBlocks[ii].offset)
        }
        metaData?.let { bundle.putBundle("configuration.metaData", it.toBundle()) }
        bundle.putString("configuration.correlationId", correlationId.value)
        bundle.putString("deviceProfileName", deviceProfile.name)
        propertyValues.forEach { (p, v) -> bundle.putSerializable(p.propertyName, v) }
    }

    /**
     * The profile is resolved first because the property keys come from it. Only properties found
     * in the bundle replace entries; others keep their current value.
     */
    override fun readFromBundle(bundle: Bundle) {
        deviceProfile = deviceProfileFactory.findDeviceProfileByName(bundle.requireBundleString("deviceProfileName"))
        metaData = BundleData.createFromBundleOrNull<MetaData>(BundleData.copyBundle(bundle.getBundle("configuration.metaData")), null)
        dataBlocks.clear()
        val nrDataBlocks = bundle.getInt("configuration.numberOfDataBlocks")
        for (ii in 0 until nrDataBlocks){
            val offset = bundle.getInt("configuration.eepromOffset.$ii")
            dataBlocks.add(byteWrapperFactory.createByteWrapper(ByteUtils.hexToBytes(bundle.requireBundleString("configuration.bytes.$ii")), offset))
        }
        correlationId = bundle.getString("configuration.correlationId")?.let(::CorrelationId) ?: CorrelationId()
        deviceProfile.properties.forEach {
            // The typed getSerializable exists from API 33; older versions use the deprecated call
            // and a cast.
            val serializable = if (Build.VERSION.SDK_INT >= 33) {
                bundle.getSerializable(it.propertyName, DevicePropertyValue::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getSerializable(it.propertyName) as DevicePropertyValue?
            }
            if (serializable != null) {
                propertyValues[it] = serializable
            }
        }
    }

    companion object {
        /**
         * Missing keys throw IllegalStateException naming the key, for example when the profile
         * name or a block's bytes are absent.
         */
        private fun Bundle.requireBundleString(key: String): String =
                checkNotNull(getString(key)) { "No key $key in bundle" }
    }
}
