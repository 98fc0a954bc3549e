/*
 * Builds a resolved trending configuration by looking up the three per-row parameters and the
 * control parameter in the UI profile. Row order is kept, and the set value, sample count,
 * interval, section name and interpolation flag pass through unchanged. The JvmName lets Java
 * callers reach resolve as a static method of TrendingConfigurationResolver.
 */
@file:JvmName("TrendingConfigurationResolver")

package ch.evvarix.nfcapp.model.ui

fun resolve(uiProfile: UiProfile, trendingConfiguration: TrendingConfiguration): ResolvedTrendingConfiguration
 = ResolvedTrendingConfiguration(
    graphDataRows = trendingConfiguration.graphDataRows.map {
        ResolvedDataRowConfiguration(
            valueParameter = uiProfile.getParameter(it.valueParameter),
            axisMinParameter = uiProfile.getParameter(it.axisMinParameter),
            axisMaxParameter = uiProfile.getParameter(it.axisMaxParameter),
            interpolatedLine = it.interpolatedLine,
        )
    },
    controlParameter = uiProfile.getParameter(trendingConfiguration.controlParameter),
    controlParameterSetValue = trendingConfiguration.controlParameterSetValue,
    numberSamplesShownInGraph = trendingConfiguration.numberSamplesShownInGraph,
    sampleInterval = trendingConfiguration.sampleInterval,
    controlSectionName = trendingConfiguration.controlSectionName,
)
