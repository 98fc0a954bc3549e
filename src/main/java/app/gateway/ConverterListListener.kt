/*
 * Callbacks for a converter connection's events (connected, disconnected, low battery, power
 * saving), with a shared listener that ignores all four of them.
 */
package app.gateway

interface ConverterListListener {

    fun onConnected()

    fun onDisconnected()

    fun onLowBattery()

    fun onPowerSavingMode()

    companion object {
        // JvmField lets Java callers read the do-nothing listener as a plain static field.
        @JvmField
        val EMPTY_CONNECTION_LISTENER: ConverterListListener = object : ConverterListListener {
            override fun onConnected() = Unit
            override fun onDisconnected() = Unit
            override fun onLowBattery() = Unit
            override fun onPowerSavingMode() = Unit
        }
    }
}
