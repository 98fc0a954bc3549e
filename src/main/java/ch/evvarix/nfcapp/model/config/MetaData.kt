/*
 * Holds the scan-time metadata of a device configuration and stores it in a Bundle through
 * BundleData. The Builder edits a private MetaData instance, and build() returns a copy made by a
 * toBundle/createFromBundle round trip, so later builder calls never change an object that was
 * already built. Enums are stored by name and read back with valueOf, and the timestamp is stored
 * as epoch milliseconds.
 */
package ch.evvarix.nfcapp.model.config

import android.content.Context
import android.os.Bundle
import binding.UiBinding
import binding.bindProperty
import configuration.ConfigFlag
import marker.Marker
import mp.tunnel.ChipType
import mp.tunnel.LockState
import java.util.Date
import java.util.Objects

/**
 * A set of meta information stored with a device configuration: the configuration's [timestamp], the tunnel state at scan time ([isTunnelActive]),
 * the [tagUUID], the NFC chip type and the [deviceFeatures].
 *
 * It is serialised as a [Bundle] via [BundleData].
 */
class MetaData : BundleData<MetaData>() {

    companion object

    /**
     * The getter returns a new Date on each read, so a caller who mutates it does not change the
     * stored value. It is set only through the Builder or readFromBundle.
     */
    var timestamp: Date? = null
        get() = field?.let { Date(it.time) } // return defensive copy
        private set

    private var tunnelState: LockState? = null

    var tagUUID: String? = null
        private set

    private var nfcChipType: ChipType? = null

    var deviceFeatures: Set<ConfigFlag> = emptySet()
        private set

    /** True if the tunnel was open at [timestamp]; false if unknown */
    val isTunnelActive: Boolean get() = tunnelState?.isOpen() ?: false

    /**
     * A null tunnel state, such as one never set or missing from the bundle, counts as not
     * powered.
     */
    val isPowered: Boolean get() = tunnelState?.isAccessible() ?: false

    override fun equals(other: Any?): Boolean =
        this === other || other is MetaData
                && timestamp == other.timestamp
                && tunnelState == other.tunnelState
                && tagUUID == other.tagUUID
                && nfcChipType == other.nfcChipType
                && deviceFeatures == other.deviceFeatures

    override fun hashCode(): Int = Objects.hash(timestamp, tunnelState, tagUUID, nfcChipType, deviceFeatures)

    fun hasDeviceFeature(deviceFeature: ConfigFlag) = deviceFeatures.contains(deviceFeature)

    fun onInitBinding(binding: UiBinding) {
        binding.register(bindProperty(this, "timeStamp", timestamp))
    }

    override val injectionContext: Context?
        get() = null

    override fun injectDependencies(contextForInjection: Context?) {}

    /**
     * Null timestamp, tunnel state and chip type are left out of the bundle, so readFromBundle
     * restores them as null. tagUUID is written even when null.
     */
    override fun writeToBundle(bundle: Bundle) {
        tunnelState?.let { bundle.putString("power", it.name) }
        timestamp?.run { bundle.putLong("timeStamp", time) }
        bundle.putString("tagUUID", tagUUID)
        nfcChipType?.run { bundle.putString("nfcChipType", name) }
        bundle.putStringArray("deviceFeatures", deviceFeatures.map { it.name }.toTypedArray())
    }

    /**
     * An unknown enum name makes valueOf throw, and createFromBundle wraps that in a
     * ModelException. A missing feature array becomes an empty set.
     */
    override fun readFromBundle(bundle: Bundle) {
        tunnelState = bundle.getString("power")?.run(LockState::valueOf)
        // The key check is needed because getLong returns 0 for a missing key, which would produce
        // the 1970 epoch instead of null.
        if (bundle.containsKey("timeStamp")) {
            timestamp = Date(bundle.getLong("timeStamp"))
        }
        tagUUID = bundle.getString("tagUUID")
        nfcChipType = bundle.getString("nfcChipType")?.run(ChipType::valueOf)
        deviceFeatures = (bundle.getStringArray("deviceFeatures")
            ?.map(ConfigFlag::valueOf)?.toSet()
            ?: emptySet()
                )
    }

    class Builder {

        private val metaData: MetaData

        constructor() {
            metaData = MetaData()
        }

        /**
         * The builder works on a copy, so edits never reach md.
         */
        constructor(md: MetaData) {
            metaData = md.copy()
        }

        /**
         * Each call returns a separate snapshot, so one builder can produce several independent
         * objects.
         */
        fun build(): MetaData =
            metaData.copy()

        fun setTunnelState(mpTunnelState: LockState) =
            apply { metaData.tunnelState = mpTunnelState; }

        fun setNfcChipType(nfcChipType: ChipType?) =
            apply { metaData.nfcChipType = nfcChipType; }

        fun setTagUUID(tagUUID: String) =
            apply { metaData.tagUUID = tagUUID; }

        fun setTimestampToNow() =
            apply { metaData.timestamp = Date(); }

        /** Sets a copy of the given timestamp */
        @Marker
        fun setTimestamp(timestamp: Date) =
            apply { metaData.timestamp = Date(timestamp.time) }

        /** Sets the tunnel state, true = [LockState.OPEN], false = [LockState.OFFLINE] */
        @Marker
        fun setPowered(isPowered: Boolean) =
            apply { metaData.tunnelState = if (isPowered) LockState.OPEN else LockState.OFFLINE }

        /**
         * Builds the union with the existing features, so duplicates collapse, for example {A}
         * plus {A, B} gives {A, B}.
         */
        fun addDeviceFeatures(deviceFeatures: Set<ConfigFlag>) = apply {
            metaData.deviceFeatures = metaData.deviceFeatures + deviceFeatures
        }
    }
}
