/*
 * Holds the settings for an activation flow as one immutable value, built by Jackson through
 * MidActivationConfigurationBuilder rather than through the constructor. Bean Validation checks
 * the whole object with @ValidMidActivation and descends into beforeWriteSetDeviceValues because
 * of @field:Valid. NON_EMPTY leaves empty sets and lists out when the object is serialized.
 */
package ch.evvarix.nfcapp.model.ui

import ch.evvarix.nfcapp.profile.validation.ValidMidActivation

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import marker.Marker

import javax.validation.Valid

@ValidMidActivation
@Marker
@JsonDeserialize(builder = MidActivationConfigurationBuilder::class)
@JsonInclude(JsonInclude.Include.NON_EMPTY) 
data class MidActivationConfiguration(
    val timerDuration: Long,
    val midDeviceCheckParameter: DisplayParameter,
    val midDeviceCheckParameterIsMidDeviceValue: Any,
    val midLockedCheckParameter: DisplayParameter,
    val midLockedCheckParameterActivatedValue: Any,
    val activateDevice: DisplayParameter,
    val activateDeviceValue: Any,
    val commissioningTime: DisplayParameter,
    val beforeWriteOutputDeviceProperties: Set<String>,
    @field:Valid val beforeWriteSetDeviceValues: JavaScriptFunction,
    val configureSections: List<Section>,
    val reviewSections: List<Section>
)
