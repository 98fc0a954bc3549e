package app.cache

import app.tunnel.MpTunnelHelper
import mp.tunnel.DeviceConnection
import mp.tunnel.MpCommunicator

/** Creates the cache of the devices read over the connection. */
class CacheFactory(private val deviceConnection: DeviceConnection, private val mpCommunicator: MpCommunicator) {

    fun createCache() = MpTunnelHelper()
}
