/*
 * Mutable counter starting at zero; addDelta adds signed deltas and wraps on Int overflow.
 */
package app.counter

internal data class DeltaCounter(var count: Int = 0) {
	fun addDelta(delta: Int) {
		count += delta
	}
}
