/*
 * Accumulates JSON properties, then creates a MidReportContentDefinition. Jackson calls the
 * matching set-prefixed method for each property it finds, then build; each setter returns the
 * builder so calls chain.
 */
package ch.evvarix.nfcapp.model.ui

import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder

@JsonPOJOBuilder(buildMethodName = "build", withPrefix = "set")
class MidReportContentDefinitionBuilder {
    private var id: String = ""
    private var informationSections = emptyList<Section>()
    private var additionalInformationSections = emptyList<Section>()
    private var parameterMapping = emptyMap<String, DisplayParameter>()

    fun setId(id: String) = apply { this.id = id }
    fun setInformationSections(informationSections: List<Section>) = apply { this.informationSections = informationSections }
    fun setAdditionalInformationSections(additionalInformationSections: List<Section>) = apply { this.additionalInformationSections = additionalInformationSections }
    fun setParameterMapping(parameterMapping: Map<String, DisplayParameter>) = apply { this.parameterMapping = parameterMapping }
    /**
     * Fields never set keep their defaults, so a JSON object with no properties yields an empty
     * id, empty section lists and an empty mapping.
     */
    fun build(): MidReportContentDefinition = MidReportContentDefinition(id, informationSections, additionalInformationSections, parameterMapping)
}
