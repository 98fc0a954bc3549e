/*
 * Gathers JSON properties for a MidReportTemplate through set-prefixed setters that Jackson calls
 * per property, after which build creates the template.
 */
package ch.evvarix.nfcapp.model.ui

import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder

@JsonPOJOBuilder(buildMethodName = "build", withPrefix = "set")
class MidReportTemplateBuilder {
    private var name: TranslatedString = TranslatedString.EMPTY_STRING
    private var id: String  = ""
    /**
     * A template whose JSON omits language defaults to English, while omitted strings stay empty
     * and the name falls back to TranslatedString.EMPTY_STRING.
     */
    private var language: Language = Language.EN
    private var contentDefinitionId: String = ""

    fun setName(name: TranslatedString) = apply { this.name = name }
    fun setId(id: String) = apply { this.id = id }
    fun setLanguage(language: Language) = apply { this.language = language }
    fun setContentDefinitionId(contentDefinitionId: String) = apply { this.contentDefinitionId = contentDefinitionId }

    fun build(): MidReportTemplate = MidReportTemplate(name, id, language, contentDefinitionId)
}
