package ch.evvarix.nfcapp.model.ui

/**
 * A single step in a PR-JR QR code workflow.
 *
 * @property step index of the step; step 0 is the first step
 * @property configurationSections All configuration sections that should be applied for the same step
 */
data class PrJrQrCommissioningWorkflowStep constructor(
    val workflow: PrJrQrCommissioningWorkflowConfiguration,
    val step: Int,
    val configurationSections: List<Section>,
    val overrides: PrJrQrCommissioningOverrides,
) {
    /**
     * Worked out once, when the object is built; only step 0 counts as the first step.
     */
    val firstStep: Boolean = step == 0
}
