/*
 * Decides whether each section and display parameter of the UI profile is visible, and caches one
 * boolean per provider. Each isVisible script is evaluated against variables prepared from all
 * device-profile properties of the edited configuration. setUiModel must be called first. refresh
 * re-evaluates every provider. onPropertiesChanged re-evaluates only providers whose script may
 * read a changed property name. A parameter that needs properties unreadable while the device is
 * unpowered is hidden in that state, and any script failure also hides the provider.
 */
package app.config

import ch.evvarix.nfcapp.model.ui.DisplayParameter
import ch.evvarix.nfcapp.model.ui.JavaScriptFunction
import ch.evvarix.nfcapp.model.ui.VisibilityProvider
import ch.evvarix.nfcapp.profile.DeviceProperty
import ch.ergon.android.util.AppLog
import uimodel.UiModel
import script.lint.JavaScriptException
import script.lint.JavaScriptExecutor
import script.lint.JavaScriptInputMapPreparation
import binding.UiBinding

open class VisibilityCalculator(
    private val javaScriptExecutor: JavaScriptExecutor,
    private val javaScriptInputMapPreparation: JavaScriptInputMapPreparation
) {
    companion object {
        private val LOG = AppLog.TagLogger(VisibilityCalculator::class.java)
    }

    private lateinit var uiModel: UiModel
    /**
     * Overwritten for each re-evaluated provider. Providers skipped by mayBeAffected keep their
     * earlier value.
     */
    private val visibilityCache = HashMap<VisibilityProvider, Boolean>()
    private var dependentParameters = setOf<DisplayParameter>()

    /**
     * True only if every input and output property has EEPROM access or is not on the device. A
     * parameter with no properties passes, because all() on an empty list is true.
     */
    private fun DisplayParameter.canEvaluateUnpowered(): Boolean {
        val allProperties = (inputDeviceProperties + outputDeviceProperties).toList()
        return allProperties.all { deviceProperty ->
            deviceProperty.accessMode.hasEepromAccess() || deviceProperty.accessMode.isNotOnDevice()
        }
    }

    /**
     * The power check comes before the script, so an unpowered parameter is hidden without running
     * it. A provider with no script is visible. Any JavaScriptException, including the null-result
     * one from evaluateBoolean, makes it hidden.
     */
    private fun computeVisibility(of: VisibilityProvider, variables: Map<String, Any?>, deviceIsPowered: Boolean): Boolean =
        try {
            val isVisibleJs = of.isVisible()
            when {
                of is DisplayParameter && !deviceIsPowered && !of.canEvaluateUnpowered() -> false
                isVisibleJs != null && !evaluateBoolean(isVisibleJs, variables) -> false
                else -> true
            }
        } catch (e: JavaScriptException) {
            LOG.errorWithCauseAndFlush(e, "Cannot execute isVisible of %s %s", of::class.java.simpleName, of)
            false
        }

    /**
     * The boxed Boolean type lets a null script result be detected and turned into an exception
     * instead of a default value.
     */
    private fun evaluateBoolean(booleanJavaScriptFunction: JavaScriptFunction, variables: Map<String, Any?>): Boolean =
        javaScriptExecutor.execute(variables, booleanJavaScriptFunction, Boolean::class.javaObjectType)
            ?: throw JavaScriptException("JavaScript function returned null (expected true/false), injected variables: $variables")

    // Intentionally empty.
    private fun onUpdated() {
    }

    private fun mayBeAffected(deviceProperties: Set<DeviceProperty>?, javaScriptFunction: JavaScriptFunction?): Boolean {
        // without changed properties everything may be affected; without a function nothing is
        val canBeAffected = when {
            deviceProperties == null -> true
            javaScriptFunction == null -> false
            else -> javaScriptFunction.mayAccessVariables(deviceProperties.map { it.propertyName })
        }
        return canBeAffected
    }

    private fun updateVisibility(of: VisibilityProvider, variables: Map<String, Any?>, deviceIsPowered: Boolean) {
        visibilityCache[of] = computeVisibility(of, variables, deviceIsPowered)
    }

    /**
     * Affected providers are collected first, so variables are prepared once, and only when at
     * least one provider needs updating.
     */
    private fun updateVisibilities(changedDeviceProperties: Set<DeviceProperty>?) {
        val parametersToUpdate = mutableListOf<VisibilityProvider>()
        uiModel.uiProfile.screens
            .flatMap { it.sections }
            .forEach { section ->
                val potentiallyAffectedParameters = (listOf(section) + section.parameters).filter {
                    mayBeAffected(changedDeviceProperties, it.isVisible())
                }
                parametersToUpdate.addAll(potentiallyAffectedParameters)
            }

        if (parametersToUpdate.isNotEmpty()) {
            // All profile properties are injected, not just the changed ones, because a script may
            // read any of them.
            val relevantProperties = uiModel.deviceProfile.properties.toSet()
            val injectedVariables = javaScriptInputMapPreparation.prepare(relevantProperties, uiModel.editedConfiguration)
            val deviceIsPowered = uiModel.editedConfiguration.isPowered

            parametersToUpdate.forEach { parameter ->
                updateVisibility(parameter, injectedVariables, deviceIsPowered)
            }
        }
        onUpdated()
    }

    // region binding
    fun bind(binding: UiBinding) {
    }

    // endregion

    // region external update
    fun setUiModel(uiModel: UiModel) {
        this.uiModel = uiModel
    }

    fun refresh() {
        updateVisibilities(null)
    }

    // endregion

    // region property change handling
    fun onPropertiesChanged(changedDeviceProperties: Set<DeviceProperty>) {
        updateVisibilities(changedDeviceProperties)
    }
    // endregion
}
