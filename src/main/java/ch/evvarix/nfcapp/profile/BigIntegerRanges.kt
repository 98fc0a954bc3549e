/*
 * Extension checks that tell whether a BigInteger fits the magnitude of a double, a signed 64-bit
 * long or an unsigned 64-bit value; each public extension delegates to a private check against
 * inclusive bounds.
 */
package ch.evvarix.nfcapp.profile

import java.math.BigDecimal
import java.math.BigInteger

fun BigInteger.isInDoubleRange() = checkDoubleRange(this)
fun BigInteger.isInInt64Range() = checkInt64Range(this)
fun BigInteger.isInUInt64Range() = checkUInt64Range(this)

// checks only the magnitude bounds of a double, not whether the value is exactly representable
private fun checkDoubleRange(big: BigInteger): Boolean {
    return big >= BigDecimal.valueOf(-Double.MAX_VALUE).toBigInteger()
            && big <= BigDecimal.valueOf(Double.MAX_VALUE).toBigInteger()
}

private fun checkInt64Range(big: BigInteger): Boolean {
    return big >= BigInteger.valueOf(Long.MIN_VALUE)
            && big <= BigInteger.valueOf(Long.MAX_VALUE)
}

private fun checkUInt64Range(big: BigInteger): Boolean {
    // The upper bound is 2^64 - 1, so 2^64 fails while zero and 2^64 - 1 both pass.
    return big >= BigInteger.ZERO
            && big <= BigInteger("ffffffffffffffff", 16)
}
