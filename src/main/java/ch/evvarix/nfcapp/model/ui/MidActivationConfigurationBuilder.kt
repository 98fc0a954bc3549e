/*
 * Collects activation settings one JSON property at a time and turns them into a
 * MidActivationConfiguration when Jackson calls build. Every field starts with a default, so a
 * property missing from the input keeps that default instead of failing. Each setter replaces one
 * field and returns the same builder, so the only state is this mutable instance and nothing is
 * shared between builds.
 */
package ch.evvarix.nfcapp.model.ui

import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder

/**
 * withPrefix "set" maps a JSON property such as timerDuration to setTimerDuration, and
 * buildMethodName tells Jackson to call build once all properties are read.
 */
@JsonPOJOBuilder(buildMethodName = "build", withPrefix = "set")
class MidActivationConfigurationBuilder {

    /**
     * The product is computed in Long because of the L suffix, which gives 30000.
     */
    private var timerDuration: Long = 30 * 1000L
    private var midDeviceCheckParameter = DisplayParameter()
    /**
     * The three value fields are typed Any, so the default 0 is a boxed Int, while a value read
     * from JSON keeps whatever type Jackson produced for it.
     */
    private var midDeviceCheckParameterIsMidDeviceValue: Any = 0
    private var midLockedCheckParameter = DisplayParameter()
    private var midLockedCheckParameterActivatedValue: Any = 0
    private var activateDevice = DisplayParameter()
    private var activateDeviceValue: Any = 0
    private var commissioningTime = DisplayParameter()
    private var beforeWriteOutputDeviceProperties: Set<String> = emptySet()
    /**
     * If the input has no function, the default source text is a single JavaScript line comment.
     */
    private var beforeWriteSetDeviceValues = JavaScriptFunction("//nop")
    private var configureSections: List<Section> = emptyList()
    private var reviewSections: List<Section> = emptyList()

    /**
     * The arguments are positional and must follow the constructor order. Several neighbours share
     * a type (four DisplayParameter fields and three Any fields), so swapping two of them still
     * compiles but puts values in the wrong properties.
     */
    fun build(): MidActivationConfiguration = MidActivationConfiguration(
        timerDuration,
        midDeviceCheckParameter,
        midDeviceCheckParameterIsMidDeviceValue,
        midLockedCheckParameter,
        midLockedCheckParameterActivatedValue,
        activateDevice,
        activateDeviceValue,
        commissioningTime,
        beforeWriteOutputDeviceProperties,
        beforeWriteSetDeviceValues,
        configureSections,
        reviewSections
    )

    /**
     * Returning this lets callers chain setters, and the annotation requires that a setter return
     * the builder. A later call replaces the earlier value.
     */
    fun setTimerDuration(duration: Long): MidActivationConfigurationBuilder {
        timerDuration = duration
        return this
    }

    fun setMidDeviceCheckParameter(parameter: DisplayParameter): MidActivationConfigurationBuilder {
        midDeviceCheckParameter = parameter
        return this
    }

    fun setMidDeviceCheckParameterIsMidDeviceValue(value: Any): MidActivationConfigurationBuilder {
        midDeviceCheckParameterIsMidDeviceValue = value
        return this
    }

    fun setMidLockedCheckParameter(parameter: DisplayParameter): MidActivationConfigurationBuilder {
        midLockedCheckParameter = parameter
        return this
    }

    fun setMidLockedCheckParameterActivatedValue(value: Any): MidActivationConfigurationBuilder {
        midLockedCheckParameterActivatedValue = value
        return this
    }

    fun setActivateDevice(parameter: DisplayParameter): MidActivationConfigurationBuilder {
        activateDevice = parameter
        return this
    }

    fun setActivateDeviceValue(value: Any): MidActivationConfigurationBuilder {
        activateDeviceValue = value
        return this
    }

    fun setCommissioningTime(parameter: DisplayParameter): MidActivationConfigurationBuilder {
        commissioningTime = parameter
        return this
    }

    fun setBeforeWriteOutputDeviceProperties(outputProperties: Set<String>): MidActivationConfigurationBuilder {
        beforeWriteOutputDeviceProperties = outputProperties
        return this
    }

    fun setBeforeWriteSetDeviceValues(javaScriptFunction: JavaScriptFunction): MidActivationConfigurationBuilder {
        beforeWriteSetDeviceValues = javaScriptFunction
        return this
    }

    /**
     * The list passed in is stored by reference as given.
     */
    fun setConfigureSections(configureSections: List<Section>): MidActivationConfigurationBuilder {
        this.configureSections = configureSections
        return this
    }

    fun setReviewSections(reviewSections: List<Section>): MidActivationConfigurationBuilder {
        this.reviewSections = reviewSections
        return this
    }
}
