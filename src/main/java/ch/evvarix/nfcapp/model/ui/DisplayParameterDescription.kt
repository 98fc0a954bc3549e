/*
 * Holds a translated title and text plus an image reference for a display parameter, read from
 * JSON and checked as a whole by a class-level validator.
 */
package ch.evvarix.nfcapp.model.ui

import ch.evvarix.nfcapp.profile.validation.ValidDisplayParameterDescription
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import marker.Marker

/**
 * An empty image string is omitted when written out.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonDeserialize
@ValidDisplayParameterDescription
@Marker
data class DisplayParameterDescription(
    val title: TranslatedString = TranslatedString.EMPTY_STRING,
    val text: TranslatedString = TranslatedString.EMPTY_STRING,
    val image: String = ""
)
