/*
 * Holds a commissioning workflow definition of one or more steps, checked by bean validation and a
 * class-level constraint. getWorkflowSteps turns it into one step object per index, each sharing
 * all configuration sections but taking the overrides map at its own index.
 */
package ch.evvarix.nfcapp.model.ui

import ch.evvarix.nfcapp.profile.validation.ValidPrJrQrCommissioningWorkflowConfiguration
import com.fasterxml.jackson.annotation.JsonIgnore
import javax.validation.Valid
import org.hibernate.validator.constraints.NotEmpty

@ValidPrJrQrCommissioningWorkflowConfiguration
data class PrJrQrCommissioningWorkflowConfiguration(
    @field:NotEmpty val id: String,
    @field:Valid val subtitle: TranslatedString? = null,
    @field:Valid val warning: TranslatedString? = null,
    val compatibleProfiles: List<DhvDdv> = emptyList(),
    private val steps: Int, // one or two steps
    @field:Valid @field:NotEmpty internal val configurationSections: List<Section>,
    private val overrides: List<Map<String, String>>
) {
    @get:JsonIgnore
    val stepCount: WorkflowStepCount
        get() {
            // A steps value with no matching WorkflowStepCount entry throws on every read, not at
            // construction.
            return WorkflowStepCount.values().find { it.steps == steps }
                ?: throw IllegalStateException("Invalid number of steps (was $steps, valid are 1 and 2)")
        }

    /**
     * With steps = 2, this builds steps 0 and 1 from overrides[0] and overrides[1]. Fewer maps
     * than steps throws, naming the step one-based, and extra maps are ignored.
     */
    @JsonIgnore
    fun getWorkflowSteps(): List<PrJrQrCommissioningWorkflowStep> =
        (0 until steps).map { step ->
            PrJrQrCommissioningWorkflowStep(this, step, configurationSections,
                PrJrQrCommissioningOverrides(overrides.getOrNull(step) ?: throw IllegalStateException("No overrides defined for step ${step + 1}")))
        }
}
