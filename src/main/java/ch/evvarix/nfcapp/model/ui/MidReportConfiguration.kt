/*
 * Holds report settings: content definitions, templates and a translated title. Jackson builds it
 * through MidReportConfigurationBuilder, and each list field carries its own validation
 * constraint.
 */
package ch.evvarix.nfcapp.model.ui

import ch.evvarix.nfcapp.profile.validation.ValidMidReportContentDefinition
import ch.evvarix.nfcapp.profile.validation.ValidMidReportTemplate

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import marker.Marker

@Marker
@JsonDeserialize(builder = MidReportConfigurationBuilder::class)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
data class MidReportConfiguration(
    @field:ValidMidReportContentDefinition val contentDefinitions: List<MidReportContentDefinition>,
    @field:ValidMidReportTemplate val templates: List<MidReportTemplate>,
    val templateTitle: TranslatedString
)
