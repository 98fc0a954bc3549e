package ch.ergon.android.util

/**
 * A nanosecond-precision time source, suitable for measuring durations.
 */
abstract class Ticker {
    /** Returns the number of nanoseconds elapsed since some arbitrary point in time, like `System.nanoTime`  */
    abstract fun nanoTime(): Long

    companion object {
        /**
         * Stateless, so one instance is shared; like System.nanoTime, its values only make sense
         * as differences.
         */
        private val SYSTEM_TICKER: Ticker = object : Ticker() {
            override fun nanoTime(): Long {
                return System.nanoTime()
            }
        }
        fun getSystemTicker(): Ticker {
            return SYSTEM_TICKER
        }
    }
}
