/*
 * Pairs a datapoint id with a cloud id. The second is either the same string or the datapoint id
 * prefixed by a subprofile. Equality and the hash use both fields, and toString shows the cloud
 * id.
 */
package ch.evvarix.nfcapp.profile

import marker.Marker

@Marker
class DevicePropertyId {
    val datapointId: String
    val cloudId: String

    constructor(datapointId: String) {
        this.datapointId = datapointId
        this.cloudId = datapointId
    }

    constructor(subprofileId: String, datapointId: String) {
        this.datapointId = datapointId
        // For example, ("heating", "temp") gives cloudId "heating.temp" and datapointId "temp".
        this.cloudId = "$subprofileId.$datapointId"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != DevicePropertyId::class.java) return false
        other as DevicePropertyId
        return cloudId == other.cloudId && datapointId == other.datapointId
    }

    override fun hashCode() = cloudId.hashCode() * 31 + datapointId.hashCode()

    override fun toString() = cloudId
}
