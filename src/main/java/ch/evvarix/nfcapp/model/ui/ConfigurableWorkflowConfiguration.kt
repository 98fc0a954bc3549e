/*
 * Describes a configurable workflow that Jackson reads from JSON by the listed property names,
 * with optional flags and steps taking their defaults when absent. @field:Valid makes bean
 * validation descend into each step, and the class-level ValidConfigurableWorkflowConfiguration
 * constraint is applied to the whole object. NON_EMPTY leaves out empty values such as an empty
 * steps list when writing.
 */
package ch.evvarix.nfcapp.model.ui

import marker.Marker
import ch.evvarix.nfcapp.profile.validation.ValidConfigurableWorkflowConfiguration
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import javax.validation.Valid

@ValidConfigurableWorkflowConfiguration
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonDeserialize
@Marker
data class ConfigurableWorkflowConfiguration(
        @JsonProperty("name") val name: String,
        @JsonProperty("workflowTitle") val workflowTitle: TranslatedString,
        @JsonProperty("isButtonPrimary") val isButtonPrimary: Boolean = true,
        @JsonProperty("isExpectingPoweredDevice") val isExpectingPoweredDevice: Boolean = false,
        @JsonProperty("steps") @field:Valid val steps: List<ConfigurableWorkflowStepConfiguration> = emptyList()
)
