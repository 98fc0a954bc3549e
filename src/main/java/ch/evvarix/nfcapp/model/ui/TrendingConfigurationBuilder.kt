/*
 * Lets Jackson build a TrendingConfiguration from JSON: each key maps to the matching set-prefixed
 * method, and build copies the collected values into the data class. Keys left out keep their
 * defaults, so controlParameter and controlParameterSetValue arrive as empty strings rather than
 * null, graphDataRows as an empty list and controlSectionName as null.
 */
package ch.evvarix.nfcapp.model.ui

import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder

@JsonPOJOBuilder(buildMethodName = "build", withPrefix = "set")
class TrendingConfigurationBuilder {
    private var controlSectionName: TranslatedString? = null
    fun setControlSectionName(controlSectionName: TranslatedString) = apply { this.controlSectionName = controlSectionName }
    private var graphDataRows: List<DataRowConfiguration> = listOf()
    fun setGraphDataRows(graphDataRows: List<DataRowConfiguration>) = apply { this.graphDataRows = graphDataRows }
    private var controlParameter: String = ""
    fun setControlParameter(controlParameter: String) = apply { this.controlParameter = controlParameter }

    private var controlParameterSetValue: String = ""
    fun setControlParameterSetValue(controlParameterSetValue: String) = apply { this.controlParameterSetValue = controlParameterSetValue }

    /**
     * The default of 60 applies when the JSON has no numberSamplesShownInGraph key.
     */
    private var numberSamplesShownInGraph: Int = 60
    fun setNumberSamplesShownInGraph(numberSamplesShownInGraph: Int) = apply { this.numberSamplesShownInGraph = numberSamplesShownInGraph }

    /**
     * Read from the JSON key sampleIntervalSeconds but passed to the sampleInterval parameter;
     * defaults to 2.
     */
    private var sampleIntervalSeconds: Int = 2
    fun setSampleIntervalSeconds(sampleIntervalSeconds: Int) = apply { this.sampleIntervalSeconds = sampleIntervalSeconds }

    fun build(): TrendingConfiguration {
        return TrendingConfiguration(
            graphDataRows = graphDataRows,
            controlParameter = controlParameter,
            controlParameterSetValue = controlParameterSetValue,
            numberSamplesShownInGraph = numberSamplesShownInGraph,
            sampleInterval = sampleIntervalSeconds,
            controlSectionName = controlSectionName
        )
    }
}
