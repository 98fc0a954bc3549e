/*
 * Pairs a device property with the exception raised for it.
 */
package app.connection

import ch.evvarix.nfcapp.profile.DeviceProperty

class PropertyError(val property: DeviceProperty, val error: java.lang.Exception)
