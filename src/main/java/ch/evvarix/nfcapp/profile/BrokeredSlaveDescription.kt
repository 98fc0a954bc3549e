/*
 * Value object that names a brokered slave's properties as plain strings, plus a profile id.
 */
package ch.evvarix.nfcapp.profile

data class BrokeredSlaveDescription(
  val midSensor: String,
  val serialNumberMirrorPropertyName: String,
  val mirroredAndBrokeredSlaveDeviceProperties: List<String>,
  val dataProfileId: DataProfileId
)
