/*
 * Converts numeric display values between a parameter's own unit and the unit picked by user
 * settings. getUnit maps the parameter's unit name to a Unit, then to its Category, then to the
 * settings' default for that category's group. toDisplayValue converts from the parameter's unit
 * and toSourceValue converts back, both through BigDecimal and Unit.convertValue, returning the
 * caller's numeric type. Non-numbers, and parameters without a preferred unit, pass through
 * unchanged.
 */
package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.model.ui.DisplayParameter
import ch.evvarix.nfcapp.model.ui.UnitTranslationProvider
import java.math.BigDecimal
import java.math.RoundingMode

class UnitConverterImpl(
    private val settings: UnitResolver,
    private val unitTranslationProvider: UnitTranslationProvider
) : UnitConverter {

    private enum class Direction {
        SOURCE_TO_TARGET,
        TARGET_TO_SOURCE
    }

    private fun <T : Number> convertDisplayValue(
        displayParameter: DisplayParameter,
        unconvertedDisplayValue: T,
        direction: Direction
    ): T {
        val preferenceUnit: Unit = getUnit(displayParameter) ?: return unconvertedDisplayValue

        val value = toBigDecimal(unconvertedDisplayValue)

        val sourceUnit: Unit = Unit.valueOf(displayParameter.displayUnit.name ?: "")

        val convertedValue =
            when (direction) {
                // For example, Long 20 in DEGREE_CELSIUS with a DEGREE_FAHRENHEIT preference
                // becomes 68.00, returned as 68; the other direction takes 68 back to 20 through
                // the reverse table entry.
                Direction.SOURCE_TO_TARGET -> Unit.convertValue(value, sourceUnit, preferenceUnit)
                else -> Unit.convertValue(value, preferenceUnit, sourceUnit)
            }

        return fromBigDecimal(convertedValue, unconvertedDisplayValue.javaClass)
    }

    /**
     * Accepts both primitive and boxed class objects; Long rounds HALF_UP to a whole number, and
     * types other than BigDecimal, Long and Double throw.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Number> fromBigDecimal(value: BigDecimal, targetClass: Class<T>): T {
        return when (targetClass) {
            BigDecimal::class.java -> value

            Long::class.java,
            Long::class.javaObjectType -> value.setScale(0, RoundingMode.HALF_UP).toLong()

            Double::class.javaObjectType,
            Double::class.java -> value.toDouble()

            else ->
                throw IllegalArgumentException("unknown type ${value::class.java.simpleName}")
        } as T
    }

    /**
     * Only BigDecimal, Long and Double are accepted, so an Int throws here when a preferred unit
     * exists, though it passes unchanged when none does.
     */
    private fun <T : Number> toBigDecimal(value: T): BigDecimal {
        return when (value) {
            is BigDecimal -> value
            is Long -> BigDecimal.valueOf(value)
            is Double -> BigDecimal.valueOf(value)
            else -> throw IllegalArgumentException("unknown type ${value::class.java.simpleName}")
        }
    }

    override fun getUnit(displayParameter: DisplayParameter): Unit? {
        val displayUnit = displayParameter.displayUnit?.name ?: return null

        val category =
            try {
                // Catches both valueOf on a name outside Unit and findCategory on a unit that is
                // no category's base unit.
                Unit.Category.findCategory(Unit.valueOf(displayUnit))
            } catch (e: IllegalArgumentException) {
                // unknown unit - no conversion possible, use unchanged value
                return null
            }

        return category.toPreferredUnit(settings.getDefaultUnit(category.group))
    }

    override fun <T> toSourceValue(displayParameter: DisplayParameter, convertedDisplayValue: T): T {
        return when (convertedDisplayValue) {
            is Number ->
                convertDisplayValue(displayParameter, convertedDisplayValue, Direction.TARGET_TO_SOURCE) as T
            else -> convertedDisplayValue
        }
    }

    override fun <T> toDisplayValue(displayParameter: DisplayParameter, unconvertedDisplayValue: T): T =
        when (unconvertedDisplayValue) {
            is Number ->
                convertDisplayValue(displayParameter, unconvertedDisplayValue, Direction.SOURCE_TO_TARGET) as T
            else -> unconvertedDisplayValue
        }
}
