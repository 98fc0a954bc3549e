/*
 * Builds a MidReportConfiguration from JSON properties through "set" setters that Jackson calls
 * one property at a time. Unset lists stay empty and the title stays
 * TranslatedString.EMPTY_STRING, so build works even for an empty JSON object.
 */
package ch.evvarix.nfcapp.model.ui

import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder

@JsonPOJOBuilder(buildMethodName = "build", withPrefix = "set")
class MidReportConfigurationBuilder {

    private var contentDefinitions: List<MidReportContentDefinition> = emptyList()
    private var templates: List<MidReportTemplate> = emptyList()
    private var templateTitle = TranslatedString.EMPTY_STRING

    /**
     * Positional arguments follow the constructor order, and the two list fields hold different
     * element types, so the compiler catches a swap between them.
     */
    fun build() = MidReportConfiguration(contentDefinitions, templates, templateTitle)

    fun setContentDefinitions(contentDefinitions: List<MidReportContentDefinition>): MidReportConfigurationBuilder {
        this.contentDefinitions = contentDefinitions
        return this
    }

    fun setTemplateTitle(templateTitle: TranslatedString): MidReportConfigurationBuilder {
        this.templateTitle = templateTitle
        return this
    }

    fun setTemplates(templates: List<MidReportTemplate>): MidReportConfigurationBuilder {
        this.templates = templates
        return this
    }
}
