/*
 * Lets Jackson build DataRowConfiguration from JSON. With the "set" prefix, each JSON property
 * maps to the matching setter, and build is called after all present properties are applied.
 * Parameter names missing from the JSON stay null. A fresh builder starts from these defaults each
 * time, and each setter returns the builder so calls can chain.
 */
package ch.evvarix.nfcapp.model.ui

import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder

@JsonPOJOBuilder(buildMethodName = "build", withPrefix = "set")
class DataRowConfigurationBuilder {
    /**
     * Jackson takes the property name from setValueParameter, not from this field, so the field's
     * spelling does not change the JSON key valueParameter.
     */
    private var valuePrameter: String? = null
    private var axisMinParameter: String? = null
    private var axisMaxParameter: String? = null

    /**
     * JSON without interpolatedLine yields true here, although the data class itself has no
     * default for it.
     */
    private var interpolatedLine: Boolean = true

    fun setValueParameter(valueParameter: String): DataRowConfigurationBuilder {
        this.valuePrameter = valueParameter
        return this
    }

    fun setAxisMinParameter(axisMinParameter: String): DataRowConfigurationBuilder {
        this.axisMinParameter = axisMinParameter
        return this
    }

    fun setAxisMaxParameter(axisMaxParameter: String): DataRowConfigurationBuilder {
        this.axisMaxParameter = axisMaxParameter
        return this
    }

    fun setInterpolatedLine(interpolatedLine: Boolean): DataRowConfigurationBuilder {
        this.interpolatedLine = interpolatedLine
        return this
    }


    fun build(): DataRowConfiguration {
        return DataRowConfiguration(valuePrameter, axisMinParameter, axisMaxParameter, interpolatedLine)
    }
}
