/*
 * Trending settings with every parameter resolved: graph rows, control parameter, sample count,
 * interval and section title.
 */
package ch.evvarix.nfcapp.model.ui

data class ResolvedTrendingConfiguration constructor(
    val graphDataRows: List<ResolvedDataRowConfiguration>,
    val controlParameter: DisplayParameter?,
    val controlParameterSetValue: String?,
    val numberSamplesShownInGraph: Int,
    val sampleInterval: Int,
    val controlSectionName: TranslatedString?,
)
