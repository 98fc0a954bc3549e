package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.devcom.impl.MpOperation
import ch.evvarix.nfcapp.profile.validation.ValidDeviceProperty
import com.google.common.base.Function
import com.google.common.base.Strings
import marker.Marker
import java.math.BigDecimal

@ValidDeviceProperty
data class DeviceProperty private constructor(
    val name: String,
    val isWritable: Boolean,
    val type: PropertyType,
    val stringPropertyEncoderDecoder: StringPropertyEncoderDecoder,
    val accessMode: PropertyAccessMode,
    val eepromDataBlockIndex: Int,
    val address: Int,
    val length: Int,
    val isSigned: Boolean,
    val modelId: Int,
    internal val defaultValue: Any?,
    val devicePropertyId: DevicePropertyId?,
    val isPublishedInCloud: Boolean,
    internal val refreshOnConfigurationWrite: Boolean,
    val nfcChipSilenceTriggerValue: Int?,
    val closeNfcConnectionOnWrite: Boolean,
    internal val readOperation: MpOperation?,
    internal val writeOperation: MpOperation?,
    val isPrivacyRelevant: Boolean,
    internal val offsetValue: BigDecimal,
    internal val scalingFactor: BigDecimal,
    val decimalPlaces: Int,
    val cloudUploadType: BaseType?,
    val softwareModuleVersionKey: String?,
) {

    internal val isReadOnly = !isWritable
    internal val isOnDevice = accessMode != PropertyAccessMode.NOT_ON_DEVICE

    companion object {
        private val NAME_PATTERN = "[a-zA-Z][0-9a-zA-Z_]*".toRegex()

        private val NAME_EXTRACTOR = Function { source: DeviceProperty? -> source?.name.orEmpty() }

        val nameExtractor get() = NAME_EXTRACTOR
        val namePattern get() = NAME_PATTERN

        @Marker
        @JvmStatic
        fun deviceProperty() = Builder()
    }


    @Marker
    class Builder {

        var isPrivacyRelevant = false
        var isPublishedInCloud: Boolean = false
        var closeNfcConnectionOnWrite: Boolean = false
        var nfcChipSilenceTriggerValue: Int? = null

        var writable: Boolean = false
        var name: String = ""
        var type: PropertyType = PropertyType.INTEGER
        var encoderDecoder: StringPropertyEncoderDecoder = StringPropertyEncoderDecoder.NONE
        var accessMode: PropertyAccessMode = PropertyAccessMode.NOT_ON_DEVICE
        var eepromDataBlockIndex: Int = 0
        var address: Int = -1
        var length: Int = 0
        var modelId: Int = -1
        var signed = false
        var defaultValue: Any? = null
        var devicePropertyId: DevicePropertyId? = null

        var readOperation: MpOperation? = null
        var writeOperation: MpOperation? = null

        var scalingFactor: BigDecimal? = BigDecimal.ONE
        var offset: BigDecimal? = BigDecimal.ZERO

        var decimalPlaces = 0
        var refreshOnConfigurationWrite = true
        var softwareModuleVersionKey: String? = null
        var cloudUploadType: BaseType? = null

        fun isPublishedInCloud(isVisible: Boolean): Builder = apply { this.isPublishedInCloud = isVisible }

        fun setCloseNfcConnectionOnWrite(value: Boolean) = apply {
            this.closeNfcConnectionOnWrite = value
        }

        fun setNfcChipSilenceTriggerValue(value: Int) = apply {
            this.nfcChipSilenceTriggerValue = value
        }

        fun isPrivacyRelevant(isPrivacyRelevant: Boolean): Builder = apply { this.isPrivacyRelevant = isPrivacyRelevant }

        fun withCloudUploadType(cloudUploadType: BaseType?) = apply { this.cloudUploadType = cloudUploadType }
        fun withDecimalPlaces(decimalPlaces: Int) = apply { this.decimalPlaces = decimalPlaces }
        fun withOffset(offset: BigDecimal) = apply { this.offset = offset }
        fun withScaling(scalingFactor: BigDecimal) = apply { this.scalingFactor = scalingFactor }
        fun atAddress(address: Int) = apply { this.address = address }
        fun withLength(length: Int) = apply { this.length = length }
        fun withReadOperation(readOperation: MpOperation?) = apply { this.readOperation = readOperation }
        fun withWriteOperation(writeOperation: MpOperation?) = apply { this.writeOperation = writeOperation }
        fun withDefaultValue(defaultValue: Any?) = apply { this.defaultValue = defaultValue }
        fun withDevicePropertyId(devicePropertyId: DevicePropertyId?) = apply { this.devicePropertyId = devicePropertyId }
        fun withEepromDataBlockIndex(blockIndex: Int) = apply { this.eepromDataBlockIndex = blockIndex }
        fun withModelId(modelId: Int) = apply { this.modelId = modelId }
        fun signed() = apply { this.signed = true }
        fun withAccessMode(accessMode: PropertyAccessMode) = apply { this.accessMode = accessMode }
        fun withType(type: PropertyType) = apply { this.type = type }
        fun withStringDecoderEncoder(stringPropertyEncoderDecoder: StringPropertyEncoderDecoder) = apply {
            this.encoderDecoder = stringPropertyEncoderDecoder
        }

        fun withName(name: String?): Builder = apply { this.name = Strings.nullToEmpty(name) }
        fun writable() = apply { this.writable = true }

        fun setRefreshOnConfigurationWrite(refresh: Boolean) = apply { this.refreshOnConfigurationWrite = refresh }

        fun build(): DeviceProperty {
            return DeviceProperty(
                name,
                writable, type, encoderDecoder, accessMode,
                eepromDataBlockIndex, address, length, signed, modelId, defaultValue, devicePropertyId, isPublishedInCloud, refreshOnConfigurationWrite,
                nfcChipSilenceTriggerValue, closeNfcConnectionOnWrite, readOperation, writeOperation, isPrivacyRelevant, offset!!, scalingFactor!!,
                decimalPlaces, cloudUploadType, softwareModuleVersionKey
            )
        }
    }
}
