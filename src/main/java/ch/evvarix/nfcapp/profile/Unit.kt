/*
 * Lists the measurement units, groups device base units into categories, and converts BigDecimal
 * values between units with a fixed table of factor and offset pairs. The companion's init fills a
 * nested EnumMap keyed by source unit, then target unit. convertValue uses the forward entry or
 * inverts the reverse one, then trims the result to a count of significant digits. Category turns
 * a base unit into the group whose setting picks the preferred unit. UnitConverterImpl parses
 * constant names with valueOf from device unit names, so renaming a constant breaks that lookup.
 */
package ch.evvarix.nfcapp.profile

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.EnumMap
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min

/**
 * Defines all supported units with its display name as provided by the NFC device.
 */
enum class Unit {

    // VOLUME
    M3,
    LITER,
    GALLON,
    CUBIC_FEET,

    // FLOW
    M3_PER_SECOND,
    M3_PER_MINUTE,
    M3_PER_HOUR,
    LITERS_PER_SECOND,
    LITERS_PER_MINUTE,
    LITERS_PER_HOUR,
    GALLONS_PER_MINUTE,
    CUBIC_FEET_PER_MINUTE,

    // PRESSURE
    PASCAL,
    BAR,
    POUNDS_PER_SQUARE_INCH,
    INCH_WATER_COLUMN,

    // TEMPERATURE
    DEGREE_CELSIUS,
    DEGREE_FAHRENHEIT,
    KELVIN,

    // TEMPERATURE DIFFERENTIAL
    DIFFERENTIAL_CELSIUS,
    DIFFERENTIAL_FAHRENHEIT,
    DIFFERENTIAL_KELVIN,

    // POWER
    WATT,
    KILOWATT,
    MEGAWATT,
    TON,
    BRITISH_THERMAL_UNIT_PER_HOUR,
    KILO_BRITISH_THERMAL_UNIT_PER_HOUR,

    // ENERGY
    JOULE,
    KILOJOULE,
    MEGAJOULE,
    GIGAJOULE,
    WATT_HOUR,
    KILOWATT_HOUR,
    MEGAWATT_HOUR,
    TON_HOUR,
    BRITISH_THERMAL_UNIT,
    KILO_BRITISH_THERMAL_UNIT;

    /**
     * Defines several categories to group units of same measure.
     */
    @Suppress("UNUSED")
    enum class Category(vararg baseUnit: Unit) {
        /**
         * Only listed base units resolve to a category; WATER_FLOW, TEMPERATURE and
         * TEMPERATURE_DELTA accept two each.
         */
        VOLUME(M3),
        AIR_FLOW(M3_PER_HOUR),
        WATER_FLOW(GALLONS_PER_MINUTE, M3_PER_SECOND),
        PRESSURE(PASCAL),
        TEMPERATURE(DEGREE_CELSIUS, KELVIN),
        TEMPERATURE_DELTA(DIFFERENTIAL_CELSIUS, DIFFERENTIAL_KELVIN),
        POWER(WATT),
        ENERGY(JOULE);

        internal val baseUnits = listOf(*baseUnit)

        /**
         * Any unit other than Fahrenheit or Kelvin, Celsius included, maps to the differential
         * Celsius unit.
         */
        private fun toDifferentialUnit(temperatureUnit: Unit): Unit =
            when (temperatureUnit) {
                DEGREE_FAHRENHEIT -> DIFFERENTIAL_FAHRENHEIT
                KELVIN -> DIFFERENTIAL_KELVIN
                else -> DIFFERENTIAL_CELSIUS
            }

        /**
         * Only TEMPERATURE_DELTA rewrites the setting's unit, so a DEGREE_FAHRENHEIT preference
         * yields DIFFERENTIAL_FAHRENHEIT; delta values read that preference through group.
         */
        fun toPreferredUnit(preferencesTargetUnit: Unit) = when (this) {
            TEMPERATURE_DELTA -> toDifferentialUnit(preferencesTargetUnit)
            else -> preferencesTargetUnit
        }

        internal val group get() = when (this) {
            TEMPERATURE_DELTA -> TEMPERATURE
            else -> this
        }

        companion object {
            /**
             * Returns the first category in declaration order that lists the unit; a unit listed
             * by none, such as LITER, throws IllegalArgumentException, which
             * UnitConverterImpl.getUnit treats as not convertible.
             */
            fun findCategory(baseUnit: Unit) = values().firstOrNull {
                baseUnit in it.baseUnits
            } ?: throw IllegalArgumentException("no category for base unit ${baseUnit.name}")
        }
    }

    /**
     * Represents the conversion parameters for a target unit:
     *  target = source * factor + offset
     */
    private class Conversion(factor: String, offset: String) {
        /**
         * Parsing keeps the written scale: "1000.000000000000" has scale 12 and precision 16, and
         * convertValue sizes its output from the factor's precision.
         */
        val factor = factor.toBigDecimal()
        val offset = offset.toBigDecimal()
    }

    companion object {
        private const val MIN_PRECISION: Int = 4 // minimum relevant precision

        /**
         * Declared above the init block because companion initializers run in source order, and
         * putConversion needs this map to exist.
         */
        private val CONVERSIONS: MutableMap<Unit, MutableMap<Unit, Conversion>> = EnumMap(Unit::class.java)

        /**
         * One direction per pair suffices since convertValue inverts it; no route through a third
         * unit is tried, so a pair absent both ways, such as LITER and CUBIC_FEET, throws.
         */
        init {

            // Define all linear units conversions
            // Conversion factors are defined from source unit to target unit
            // If the conversion is y = mx + c, then call putConversion(Unit xSymbol, Unit ySymbol, m, c)
            putConversion(M3, LITER, "1000.000000000000")
            putConversion(M3, CUBIC_FEET, "35.31467")
            putConversion(GALLON, M3, "0.0037854117891320312")
            putConversion(M3_PER_HOUR, M3_PER_SECOND, "0.0002777777777777778")
            putConversion(M3_PER_HOUR, M3_PER_MINUTE, "0.016666666666666666")
            putConversion(M3_PER_HOUR, CUBIC_FEET_PER_MINUTE, "0.5885777786915")
            // GALLONS_PER_MINUTE to M3_PER_HOUR is stored too, so each direction uses its own
            // factor, not an inverted one.
            putConversion(M3_PER_HOUR, GALLONS_PER_MINUTE, "4.40286753930247")
            putConversion(M3_PER_HOUR, LITERS_PER_SECOND, "0.2777777777778")
            putConversion(M3_PER_HOUR, LITERS_PER_MINUTE, "16.666666666667")
            putConversion(M3_PER_HOUR, LITERS_PER_HOUR, "1000.000000000000")
            putConversion(GALLONS_PER_MINUTE, M3_PER_SECOND, "0.0000630901964")
            putConversion(GALLONS_PER_MINUTE, M3_PER_MINUTE, "0.003785411784")
            putConversion(GALLONS_PER_MINUTE, M3_PER_HOUR, "0.2271247074")
            putConversion(GALLONS_PER_MINUTE, CUBIC_FEET_PER_MINUTE, "0.13368055419447")
            putConversion(GALLONS_PER_MINUTE, LITERS_PER_SECOND, "0.0630901964")
            putConversion(GALLONS_PER_MINUTE, LITERS_PER_MINUTE, "3.785411784")
            putConversion(GALLONS_PER_MINUTE, LITERS_PER_HOUR, "227.12470704")
            putConversion(M3_PER_SECOND, M3_PER_MINUTE, "60.000000000000")
            putConversion(M3_PER_SECOND, CUBIC_FEET_PER_MINUTE, "2118.8800032894")
            putConversion(M3_PER_SECOND, LITERS_PER_SECOND, "1000.000000000000")
            putConversion(M3_PER_SECOND, LITERS_PER_MINUTE, "60000.000000000000")
            putConversion(M3_PER_SECOND, LITERS_PER_HOUR, "3600000.000000000000")
            putConversion(PASCAL, INCH_WATER_COLUMN, "0.004014631")
            putConversion(PASCAL, BAR, "0.000010000000")
            putConversion(PASCAL, POUNDS_PER_SQUARE_INCH, "0.000145037738")

            // Define all affine units conversions
            // deg C -> K : m = 1, c = 273.15
            // deg C -> deg F : m = 1.8, c = 32
            // K -> deg F : m = 1.8, c = -459.67
            putConversion(DEGREE_CELSIUS, KELVIN, "1.000000000000", "273.150000000000")
            putConversion(DEGREE_CELSIUS, DEGREE_FAHRENHEIT, "1.8000000000000", "32.00000000000")
            putConversion(KELVIN, DEGREE_FAHRENHEIT, "1.8000000000000", "-459.670000000000")

            // Temperature difference units are equal by factor
            putConversion(DIFFERENTIAL_CELSIUS, DIFFERENTIAL_KELVIN, "1.000000000000")
            putConversion(DIFFERENTIAL_CELSIUS, DIFFERENTIAL_FAHRENHEIT, "1.8000000000000")
            putConversion(DIFFERENTIAL_KELVIN, DIFFERENTIAL_FAHRENHEIT, "1.8000000000000")

            // Watt conversions
            putConversion(WATT, KILOWATT, "0.001000000000")
            putConversion(WATT, MEGAWATT, "0.000001000000000")
            putConversion(WATT, TON, "0.000284345137")
            putConversion(WATT, BRITISH_THERMAL_UNIT_PER_HOUR, "3.4121416328045333")
            putConversion(WATT, KILO_BRITISH_THERMAL_UNIT_PER_HOUR, "0.0034121416328045333")

            // Joules conversions
            putConversion(JOULE, KILOJOULE, "0.001000000000")
            putConversion(JOULE, MEGAJOULE, "0.000001000000000")
            putConversion(JOULE, GIGAJOULE, "0.000000001000000000")
            putConversion(JOULE, WATT_HOUR, "0.0002777777777777778")
            putConversion(JOULE, KILOWATT_HOUR, "0.0000002777777777777778")
            putConversion(JOULE, MEGAWATT_HOUR, "0.0000000002777777777777778")
            putConversion(JOULE, TON_HOUR, "0.00000007898476002611")
            putConversion(JOULE, BRITISH_THERMAL_UNIT, "0.00094781707774915")
            putConversion(JOULE, KILO_BRITISH_THERMAL_UNIT, "0.00000094781707774915")
        }

        /**
         * Converts the given value from source unit to a target unit.
         */
        @Suppress("UNUSED")
        @JvmStatic
        fun convert(value: BigDecimal, fromUnit: Unit, toUnit: Unit): BigDecimal = convertValue(value, fromUnit, toUnit)

        /**
         * Adds or replaces one entry, creating a source's inner map on first use; the default zero
         * offset still has scale 14, so forward results and reverse dividends get at least that
         * scale.
         */
        private fun putConversion(
            source: Unit,
            target: Unit,
            factor: String,
            offset: String = "0.00000000000000"
        ) {
            val map: MutableMap<Unit, Conversion> = CONVERSIONS[source] ?: EnumMap(Unit::class.java)
            map[target] = Conversion(factor, offset)
            CONVERSIONS[source] = map
        }

        private fun findConversion(fromUnit: Unit, toUnit: Unit): Conversion? {
            return CONVERSIONS[fromUnit]?.get(toUnit)
        }

        /**
         * Adjusts a decimal digit count by log10 of the factor, never going below 0: with 2
         * digits, factor 1000 (log 3) gives 0, 35.31467 (floor 1) gives 1, and log -3 gives 5.
         */
        private fun scaleDigits(decimalDigitsBaseUnit: Int, log: Double): Int {
            val x = decimalDigitsBaseUnit + if (log >= 0) -floor(log) else ceil(-log)
            return if (x > 0) x.toInt() else 0
        }

        internal fun convertValue(value: BigDecimal, fromUnit: Unit, toUnit: Unit): BigDecimal {
            // Returned unchanged, without the precision adjustment below.
            if (fromUnit == toUnit)
                return value // noop

            var conversion = findConversion(fromUnit, toUnit)
            val convertedValue = when {
                conversion != null -> value.multiply(conversion.factor).add(conversion.offset)

                else -> {
                    // Inverts the stored reverse pair as (value - offset) / factor; the divide
                    // keeps the dividend's scale and rounds HALF_UP.
                    conversion = findConversion(toUnit, fromUnit)

                    if (conversion != null)
                        value.subtract(conversion.offset).divide(conversion.factor, RoundingMode.HALF_UP)

                    else
                        null
                }
            } ?: throw UnsupportedOperationException(
                String.format("no unit conversion %s -> %s available", fromUnit.name, toUnit.name)
            )

            // adjust precision (scale)
            val requiredMinPrecision = MIN_PRECISION
            // Holds the input value's precision; the target significant digits are the lower of
            // this and the factor's precision, minus one, but at least MIN_PRECISION.
            val maxFactorPrecision = value.precision()
            val outputPrecision = min(maxFactorPrecision, conversion!!.factor.precision())

            // A scale of target - (precision - scale) leaves exactly the target number of
            // significant digits, clamped at 0 so integer digits are never rounded off. 1 GALLON
            // to M3 gives 0.0037854117891320312 (precision 17, scale 19): the scale becomes 4 - 17
            // + 19 = 6, so the result is 0.003785. 2.5 M3 to LITER gives a scale of 4 - 18 + 14 =
            // 0, so the result is 2500.
            return convertedValue.setScale(max(0, max(requiredMinPrecision, outputPrecision - 1) - convertedValue.precision() + convertedValue.scale()), RoundingMode.HALF_UP)
        }

        @Suppress("UNUSED")
        fun getPrecisionDigits(decimalDigitsBaseUnit: Int, sourceUnit: Unit, targetUnit: Unit): Int {
            // Estimates decimal digits for the target unit; a reverse entry uses the negated
            // logarithm, so LITER to M3 via the factor 1000 adds three digits.
            val conversion = findConversion(sourceUnit, targetUnit)

            if (conversion != null) {
                return scaleDigits(decimalDigitsBaseUnit, log10(conversion.factor.toDouble()))
            } else {
                val conversion2 = findConversion(targetUnit, sourceUnit)

                if (conversion2 != null) {
                    return scaleDigits(decimalDigitsBaseUnit, -log10(conversion2.factor.toDouble()))
                }
            }

            // Equal units, or no stored pair either way, leave the count unchanged.
            return decimalDigitsBaseUnit
        }
    }
}
