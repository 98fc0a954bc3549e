/*
 * Function that is true for properties in the write operation's read-back filter, looked up on
 * each call.
 */
package mp.tunnel

import ch.evvarix.nfcapp.profile.DeviceProperty

private class ReadBackFilterPredicate(private val writeOperation: DeviceOperations.WriteOperation) : (DeviceProperty) -> Boolean {
    override fun invoke(p: DeviceProperty): Boolean {
        return writeOperation.readBackFilter.includes(p)
    }
}
