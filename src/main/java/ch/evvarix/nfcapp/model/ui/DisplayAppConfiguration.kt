/*
 * Holds the display app setup: the brand, the setpoint tick step for Celsius (default 0.5) and
 * Fahrenheit (default 1.0), and a set of display parameters, all optional except the room
 * temperature. At construction the present parameters are sorted into a static list and a dynamic
 * list, which are then joined into one list.
 */
package ch.evvarix.nfcapp.model.ui

import ch.evvarix.nfcapp.profile.validation.ValidDisplayAppConfiguration
import com.fasterxml.jackson.annotation.JsonInclude
import marker.Marker
import java.math.BigDecimal

/**
 * NON_EMPTY leaves null parameters out of the JSON that Jackson writes.
 */
@ValidDisplayAppConfiguration
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@Marker
data class DisplayAppConfiguration(

    //defaults to the standard brand
    val applicationType: Brand = Brand.EVVARIX,

    val setpointTickIncrementCelsius: BigDecimal = "0.5".toBigDecimal(),

    val setpointTickIncrementFahrenheit: BigDecimal = "1.0".toBigDecimal(),

    //name of the absolute setpoint mode
    val roomTemperatureSetpointTypeParameterAbsoluteValue: TranslatedString?,

    val roomTemperatureCenterCelsiusParameter: DisplayParameter?,

    val setpointTicksParameter: DisplayParameter?,

    //additional static parameters for states
    val deviceStatusEnumParameter: DisplayParameter?,

    val roomTemperatureCelsiusParameter: DisplayParameter,

    val relativeHumidityParameter: DisplayParameter?,

    val co2PpmParameter: DisplayParameter?,

    val airQualityStatusEnumParameter: DisplayParameter?,

    val roomTemperatureSetpointTypeParameter: DisplayParameter?,

    val roomTemperatureSetpointAbsoluteCelsiusParameter: DisplayParameter?,

    val roomTemperatureSetpointRelativeCelsiusParameter: DisplayParameter?,

    val ventilationStageSetpointRelativeParameter: DisplayParameter?,

    val unlockPinParameter: DisplayParameter?,

    // ------------------ configurable modes ----------------------------------------------------------
    /**
     * Configurable parameter for the temperature setpoint.
     */
    val temperatureSetpointMode: DisplayParameter?,

    /**
     * Configurable parameter for the ventilation stage setpoint.
     */
    val ventilationStageSetpointMode: DisplayParameter?,

    /**
     * Configurable parameter for the system operation mode.
     */
    val systemOperationMode: DisplayParameter?,

    val displayLockedParameter: DisplayParameter?,

    val onOffButtonDisplayMode: DisplayParameter?,

    val boostButtonDisplayMode: DisplayParameter?,

    val ecoButtonDisplayMode: DisplayParameter?,
) {
    /**
     * listOfNotNull drops unset parameters and keeps argument order, so setting only the device
     * status and unlock pin gives [deviceStatus, unlockPin]. The absolute-value name is a
     * TranslatedString and is in neither list.
     */
    val staticParameters = listOfNotNull(
        deviceStatusEnumParameter,
        roomTemperatureCenterCelsiusParameter,
        setpointTicksParameter,
        roomTemperatureSetpointTypeParameter,
        unlockPinParameter,
        temperatureSetpointMode,
        ventilationStageSetpointMode,
        displayLockedParameter,
        onOffButtonDisplayMode,
        boostButtonDisplayMode,
        ecoButtonDisplayMode,
    )

    /**
     * Room temperature is non-null, so this list always has at least one entry. The system
     * operation mode is grouped here, not with the other configurable modes.
     */
    val dynamicParameters = listOfNotNull(
        roomTemperatureCelsiusParameter,
        relativeHumidityParameter,
        co2PpmParameter,
        airQualityStatusEnumParameter,
        roomTemperatureSetpointAbsoluteCelsiusParameter,
        roomTemperatureSetpointRelativeCelsiusParameter,
        ventilationStageSetpointRelativeParameter,
        systemOperationMode,
    )

    /**
     * Static entries come before dynamic ones. Because these are body properties, they are left
     * out of equals and hashCode, and copy() computes them again.
     */
    val allParameters = staticParameters + dynamicParameters

}
