/*
 * Declares an annotation with no parameters, which Kotlin retains at runtime by default.
 */
package marker

annotation class Marker
