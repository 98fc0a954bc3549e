package ch.evvarix.nfcapp.model.ui

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import marker.Marker

/**
 * Metadata defining the content of a chart.
 *
 * For example: which data rows are shown, how many samples are shown and in what interval they are taken,
 * and which control parameter is offered.
 */
@Marker
@JsonDeserialize(builder = TrendingConfigurationBuilder::class)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
data class TrendingConfiguration(
    val graphDataRows: List<DataRowConfiguration>,
    val controlParameter: String?,
    val controlParameterSetValue: String?,
    val numberSamplesShownInGraph: Int,
    val sampleInterval: Int,
    val controlSectionName: TranslatedString?,
)
