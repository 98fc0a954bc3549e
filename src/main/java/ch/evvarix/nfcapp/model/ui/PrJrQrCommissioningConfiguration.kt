/*
 * Pairs commissioning workflows with application selection levels; both lists must be non-empty,
 * nested items are validated, and ValidPrJrQrCommissioningConfiguration also applies to the whole
 * object.
 */
package ch.evvarix.nfcapp.model.ui

import ch.evvarix.nfcapp.profile.validation.ValidPrJrQrCommissioningConfiguration

import marker.Marker

import javax.validation.Valid

import org.hibernate.validator.constraints.NotEmpty

@Marker
@ValidPrJrQrCommissioningConfiguration
data class PrJrQrCommissioningConfiguration(
    @field:Valid
    @field:NotEmpty
    val workflows: List<PrJrQrCommissioningWorkflowConfiguration>,
    @field:Valid
    @field:NotEmpty
    val applicationSelection: List<PrJrQrApplicationSelectionConfiguration>
)
