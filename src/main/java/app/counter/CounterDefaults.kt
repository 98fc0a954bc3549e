/*
 * Declares an empty internal object in the counter package, with no members.
 */
package app.counter

internal object CounterDefaults
