/*
 * Groups applications under a titled section with an optional message; validation requires a
 * non-empty application list and cascades into each entry.
 */
package ch.evvarix.nfcapp.model.ui

import marker.Marker

import javax.validation.Valid

import org.hibernate.validator.constraints.NotEmpty

@Marker
data class PrJrQrApplicationSelectionConfiguration(
    @field:Valid
    val sectionTitle: TranslatedString,
    @field:Valid
    val message: TranslatedString? = null,
    @field:Valid
    @field:NotEmpty
    val applications: List<PrJrQrApplicationConfiguration>
)
