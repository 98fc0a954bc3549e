/*
 * Computes a health status for each display parameter that has a health-status script, and keeps
 * the latest successful result per parameter in a map. For each parameter it runs the script with
 * variables prepared from the edited configuration, plus the parameter's current display value.
 * setUiModel must be called first, because every computation reads the lateinit model. refresh
 * re-evaluates every parameter of every section on every screen. onPropertiesChanged re-evaluates
 * only parameters whose input or output properties overlap the changed set.
 */
package app.config

import ch.evvarix.nfcapp.model.config.impl.ConfigurationUiModelImpl
import ch.evvarix.nfcapp.model.config.impl.DisplayValueConverter
import ch.evvarix.nfcapp.model.ui.DisplayParameter
import ch.evvarix.nfcapp.profile.DeviceProperty
import ch.ergon.android.util.AppLog
import health.HealthStatus
import script.lint.JavaScriptException
import script.lint.JavaScriptExecutor
import script.lint.JavaScriptInputMapPreparation
import script.lint.JavaScriptVariable
import binding.UiBinding

open class HealthStatusCalculator(
    private val changeSetCalculator: DisplayValueConverter,
    private val javaScriptExecutor: JavaScriptExecutor,
    private val javaScriptInputMapPreparation: JavaScriptInputMapPreparation
) {
    companion object {
        private val LOG = AppLog.TagLogger(HealthStatusCalculator::class.java)
    }

    /**
     * Kotlin throws UninitializedPropertyAccessException if refresh or onPropertiesChanged runs
     * before setUiModel assigns this.
     */
    private lateinit var uiModel: ConfigurationUiModelImpl
    /**
     * Entries are only added or replaced, never removed. A parameter that becomes hidden, or whose
     * script fails, keeps its previous status.
     */
    private val healthStatuses = hashMapOf<DisplayParameter, HealthStatus>()

    /**
     * Returns null when there is no script, the parameter is hidden, the script throws, or it
     * returns null, an empty string or a name that is not a HealthStatus constant.
     */
    private fun calculateHealthStatus(displayParameter: DisplayParameter): HealthStatus? {
        var result: HealthStatus? = null
        val getHealthStatusJs = displayParameter.getHealthStatus

        if (getHealthStatusJs != null) {
            if (!uiModel.isHidden(displayParameter)) {
                val inputDeviceProperties = displayParameter.inputDeviceProperties ?: setOf()
                // The display value is put after the device-property variables, so it replaces any
                // prepared entry with the same key.
                val injectedVariables = prepareInputMap(inputDeviceProperties).apply {
                    val displayValueAsJsInject =
                        changeSetCalculator.toScriptValue(displayParameter, uiModel.getDisplayValue(displayParameter))
                    put(JavaScriptVariable.DISPLAY_VALUE_PROPERTY_NAME.propertyName, displayValueAsJsInject)
                }
                // Declared outside the try so the IllegalArgumentException handler can log the
                // offending string.
                var resultStr: String? = null
                try {
                    resultStr = javaScriptExecutor.execute(injectedVariables, getHealthStatusJs, String::class.java)
                    // An empty string counts as no status. Any other string must match a constant
                    // name exactly, or valueOf throws IllegalArgumentException, which is caught
                    // below.
                    result = resultStr?.takeIf { it.isNotEmpty() }?.let { HealthStatus.valueOf(it) }
                } catch (e: JavaScriptException) {
                    LOG.errorWithCauseAndFlush(e, "cannot execute 'getHealthStatusJsCode' of %s", displayParameter.name)
                } catch (e: IllegalArgumentException) {
                    LOG.errorWithCauseAndFlush(
                        e,
                        "javascript function getHealthStatusJsCode of parameter '%s' returned illegal value '%s' (allowed values: %s)",
                        displayParameter.name,
                        resultStr,
                        HealthStatus.values().contentToString()
                    )
                }
            }
        }
        return result
    }

    private fun prepareInputMap(inputDeviceProperties: Set<DeviceProperty>) =
        javaScriptInputMapPreparation.prepare(inputDeviceProperties, uiModel.editedConfiguration)

    // Intentionally empty.
    private fun notifyChanged() {
    }

    /**
     * Example: inputs {A}, outputs {B}, changed {B, C} gives the intersection {B}, so the result
     * is true. A null set or parameter gives false.
     */
    private fun isAffectedBy(changedDeviceProperties: Set<DeviceProperty>?, displayParameter: DisplayParameter?): Boolean {
        var result = false

        if (changedDeviceProperties != null && displayParameter != null) {
            val inputDeviceProperties = displayParameter.inputDeviceProperties ?: setOf()
            val outputDeviceProperties = displayParameter.outputDeviceProperties ?: setOf()
            val allDeviceProperties = inputDeviceProperties + outputDeviceProperties
            result = allDeviceProperties.intersect(changedDeviceProperties).isNotEmpty()
        }
        return result
    }

    private fun updateHealthStatus(displayParameter: DisplayParameter) {
        // A null result leaves the existing map entry untouched rather than clearing it.
        calculateHealthStatus(displayParameter)?.also {
            healthStatuses[displayParameter] = it
        }
    }

    /**
     * A null set means update everything. Only parameters are evaluated here, not the sections
     * that contain them.
     */
    private fun updateParameters(changedDeviceProperties: Set<DeviceProperty>?) {
        uiModel.uiProfile.screens.forEach { screen ->
            screen.sections.forEach { section ->
                section.parameters.forEach { parameter ->
                    if (changedDeviceProperties == null || isAffectedBy(changedDeviceProperties, parameter)) {
                        updateHealthStatus(parameter)
                    }
                }
            }
        }
        notifyChanged()
    }

    // region binding
    fun bind(binding: UiBinding) = Unit
    // endregion

    // region external update
    fun setUiModel(uiModel: ConfigurationUiModelImpl) {
        this.uiModel = uiModel
    }

    fun refresh() {
        updateParameters(null)
    }
    // endregion

    // region property change handling
    fun onPropertiesChanged(changedDeviceProperties: Set<DeviceProperty>) {
        updateParameters(changedDeviceProperties)
    }
    // endregion
}
