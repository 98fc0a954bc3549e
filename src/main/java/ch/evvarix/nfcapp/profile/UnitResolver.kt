/*
 * Implementations return the unit used by default for a unit category.
 */
package ch.evvarix.nfcapp.profile

interface UnitResolver {
    fun getDefaultUnit(unitCategory: Unit.Category): Unit
}
