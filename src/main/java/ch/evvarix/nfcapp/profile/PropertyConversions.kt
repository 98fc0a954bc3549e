/*
 * Maps a device property's raw type and a target base type to a conversion function; canConvert
 * only checks whether that pair is a key. Each conversion is a stateless object that takes the
 * property and the raw value. Integer and real values are expected as BigDecimal and serials as
 * SerialNumber, so any other type fails the cast.
 */
package ch.evvarix.nfcapp.profile

import ch.evvarix.nfcapp.model.raw.SerialNumber
import java.math.BigDecimal

class PropertyConversions {
    companion object {
        private val conversions: Map<Pair<PropertyType, BaseType>, (DeviceProperty, Any) -> Any> =
            mapOf(
                (PropertyType.INTEGER to BaseType.REAL) to ScaledRealConversion,
                (PropertyType.REAL to BaseType.REAL) to RealToDoubleConversion,
                (PropertyType.INTEGER to BaseType.BOOL) to IntToBoolConversion,
                (PropertyType.INTEGER to BaseType.INT) to IntToLongConversion,
                (PropertyType.INTEGER to BaseType.TEXT) to IntToStringConversion,
                (PropertyType.STRING to BaseType.TEXT) to StringIdentityConversion,
                (PropertyType.SERIAL to BaseType.TEXT) to SerialToStringConversion,
            )
    }

    fun canConvert(from: PropertyType, to: BaseType): Boolean {
        return conversions.containsKey(Pair(from, to))
    }

    object ScaledRealConversion : (DeviceProperty, Any) -> Any {
        /**
         * For example, a raw value of 250 with scalingFactor 0.1 and offset -5 gives 250 × 0.1 =
         * 25, then 25 − 5 = 20.0.
         */
        override fun invoke(dp: DeviceProperty, v: Any): Any = (v as BigDecimal)
          .multiply(dp.scalingFactor)
          .add(dp.offset)
          .toDouble()
    }

    object RealToDoubleConversion : (DeviceProperty, Any) -> Any {
        override fun invoke(dp: DeviceProperty, v: Any): Any = (v as BigDecimal).toDouble()
    }

    object IntToBoolConversion : (DeviceProperty, Any) -> Any {
        /**
         * Only strictly positive values give true; zero and negative values give false.
         */
        override fun invoke(dp: DeviceProperty, v: Any): Any = (v as BigDecimal) > BigDecimal.ZERO
    }

    object IntToLongConversion : (DeviceProperty, Any) -> Any {
        /**
         * toLong drops any fraction, so 3.7 becomes 3.
         */
        override fun invoke(dp: DeviceProperty, v: Any): Any = (v as BigDecimal).toLong()
    }

    object IntToStringConversion : (DeviceProperty, Any) -> Any {
        /**
         * Truncates before formatting, so 3.7 yields "3" with no decimal point.
         */
        override fun invoke(dp: DeviceProperty, v: Any): Any = (v as BigDecimal)
          .toLong()
          .toString()
    }

    object StringIdentityConversion : (DeviceProperty, Any) -> Any {
        /**
         * Returns the value unchanged, with no cast or type check.
         */
        override fun invoke(dp: DeviceProperty, v: Any): Any = v
    }

    object SerialToStringConversion : (DeviceProperty, Any) -> Any {
        override fun invoke(dp: DeviceProperty, v: Any): Any = (v as SerialNumber).toShortString()
    }
}
