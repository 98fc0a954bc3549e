package ch.evvarix.nfcapp.model.ui

import marker.Marker
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import javax.validation.Valid

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonDeserialize
@Marker
data class ConfigurableWorkflowStepConfiguration(
        val subtitle: TranslatedString = TranslatedString.empty(),
        val type: ConfigurableWorkflowStepType = ConfigurableWorkflowStepType.CONFIGURATION,
        @field:Valid val sections: List<Section> = emptyList()
)
