/*
 * Holds a report content definition; Jackson deserializes it through
 * MidReportContentDefinitionBuilder, so JSON fields left out take that builder's defaults.
 */
package ch.evvarix.nfcapp.model.ui

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import marker.Marker

@Marker
@JsonDeserialize(builder = MidReportContentDefinitionBuilder::class)
data class MidReportContentDefinition(
    val id: String,
    val informationSections: List<Section>,
    val additionalInformationSections: List<Section>,
    val parameterMapping: Map<String, DisplayParameter>
)
