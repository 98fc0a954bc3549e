/*
 * Value object; only slaveType is readable outside, the other three fields are private.
 */
package ch.evvarix.nfcapp.profile

data class BrokeredSlave(
  val slaveType: SlaveType,
  private val mirroredSlaveSerial: DeviceProperty,
  private val mirroredSlaveDeviceProperties: List<DeviceProperty>,
  private val dataProfileId: DataProfileId
)
