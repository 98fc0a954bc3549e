/*
 * Describes a report template tied to a content definition by ID; Jackson builds it through
 * MidReportTemplateBuilder.
 */
package ch.evvarix.nfcapp.model.ui

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import marker.Marker

@Marker
@JsonDeserialize(builder = MidReportTemplateBuilder::class)
data class MidReportTemplate(
    val name: TranslatedString, val id: String, val language: Language, val contentDefinitionId: String
)
