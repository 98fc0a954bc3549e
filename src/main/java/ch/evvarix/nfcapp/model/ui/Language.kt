/*
 * Lists the supported languages, each pairing a name used in reports with a short identifier, and
 * maps each to its lowercase JSON code.
 */
package ch.evvarix.nfcapp.model.ui

import com.fasterxml.jackson.annotation.JsonProperty
import marker.Marker

@Marker
enum class Language(val reportName: String, val languageIdentifier: String) {

    @JsonProperty("en")
    EN("EN-USA", "en"),

    @JsonProperty("de")
    DE("de-CH", "de"),

    @JsonProperty("it")
    IT("it-IT", "it"),

    @JsonProperty("fr")
    FR("fr-FR", "fr"),

    @JsonProperty("es")
    ES("es-ES", "es");

}
