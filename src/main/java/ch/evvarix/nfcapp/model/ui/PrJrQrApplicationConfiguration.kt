/*
 * Describes one selectable application that may name a workflow and nest further selection levels.
 */
package ch.evvarix.nfcapp.model.ui

import marker.Marker

import javax.validation.Valid

@Marker
data class PrJrQrApplicationConfiguration(
    @field:Valid
    val name: TranslatedString,
    private val workflowId: String? = null,
    @field:Valid
    val nextSelection: List<PrJrQrApplicationSelectionConfiguration>? = null
) {
    /**
     * Returns null when workflowId is null; otherwise the first workflow with that ID, or throws
     * IllegalStateException if none matches.
     */
    fun workflow(configuration: PrJrQrCommissioningConfiguration)
            = workflowId?.let { id -> configuration.workflows.firstOrNull { wf -> wf.id == id }
        ?: throw IllegalStateException("No workflow with ID '$id'") }
}
