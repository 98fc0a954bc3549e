/*
 * Holds a data row's value and axis-bound parameter names and its interpolation flag. Jackson
 * builds it only through DataRowConfigurationBuilder.
 */
package ch.evvarix.nfcapp.model.ui

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonDeserialize(builder = DataRowConfigurationBuilder::class)
data class DataRowConfiguration(
        val valueParameter: String?,
        val axisMinParameter: String?,
        val axisMaxParameter: String?,
        val interpolatedLine: Boolean
)
