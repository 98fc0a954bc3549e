/*
 * Carries optional settings for a digital ownership workflow, read from JSON: a workflow name and
 * a JavaScript function.
 */
package ch.evvarix.nfcapp.model.ui

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import marker.Marker
import javax.validation.Valid

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize
@Marker
data class DigitalOwnershipWorkflowConfiguration(
    val digitalOwnershipViaDeviceWorkflowName: String? = null,
    @field:Valid val isContinueButtonVisible: JavaScriptFunction? = null
)
