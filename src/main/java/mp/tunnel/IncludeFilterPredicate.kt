/*
 * Wraps a DevicePropertyFilter as a function that returns true exactly for the properties the
 * filter includes.
 */
package mp.tunnel

import ch.evvarix.nfcapp.profile.DeviceProperty
import ch.evvarix.nfcapp.profile.DevicePropertyFilter

private class IncludeFilterPredicate(private val filter: DevicePropertyFilter) : (DeviceProperty) -> Boolean {
    override fun invoke(p: DeviceProperty): Boolean {
        return filter.includes(p)
    }
}
