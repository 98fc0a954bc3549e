/*
 * Lists the two slave kinds that BrokeredSlave records in slaveType.
 */
package ch.evvarix.nfcapp.profile

enum class SlaveType {
    MID_SENSOR, GENERIC
}
