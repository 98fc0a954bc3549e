/*
 * A callback that receives a DeviceState each time onStateChanged is called.
 */
package app.connection

interface DeviceStateListener {

    fun onStateChanged(state: DeviceState)
}
