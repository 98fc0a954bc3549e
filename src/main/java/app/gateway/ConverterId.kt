package app.gateway

import at.cisc.gatewaycommunicationlibrary.acl.BLEPeripheral

/** A converter as listed to the user: the same converter (by its Bluetooth address) with its latest name and battery. */
class ConverterId(peripheral: BLEPeripheral?) {

    private val address: String? = peripheral?.peripheral?.address
    val name: String? = peripheral?.name
    val batteryLevel: Int = peripheral?.metadata?.batteryLevel ?: 0

    override fun equals(other: Any?): Boolean = other is ConverterId && other.address == address

    override fun hashCode(): Int = address.hashCode()

    override fun toString(): String = "$name ($address, $batteryLevel%)"
}
