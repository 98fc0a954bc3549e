/*
 * Validates one display parameter of a UI profile against structural rules: button actions, script
 * functions, device property sets and types, value ranges, editability, text-only limits, trending
 * and reusable text groups. isValid disables the default violation and builds a fresh
 * ParameterChecker for each call. That checker's ViolationReporter records every failing rule as
 * its own message, tagged with the parameter name. validate runs all checks in a fixed order
 * without stopping at the first failure, so one call reports every problem. The UI profile
 * supplies the workflow configuration some rules look up, and the script linter checks both script
 * functions.
 */
package ch.evvarix.nfcapp.profile.validation

import ch.evvarix.nfcapp.model.ui.DisplayParameter
import ch.evvarix.nfcapp.model.ui.UiProfile
import ch.evvarix.nfcapp.profile.DeviceProperty
import ch.evvarix.nfcapp.profile.PropertyAccessMode
import ch.evvarix.nfcapp.profile.PropertyType

import com.google.common.collect.Iterables

import java.util.EnumSet

import javax.validation.ConstraintValidator
import javax.validation.ConstraintValidatorContext

import script.lint.ScriptLinter

class DisplayParameterValidator(
    private val uiProfile: UiProfile,
    private val javascriptSyntaxChecker: ScriptLinter,
) :
    ConstraintValidator<ValidDisplayParameter?, DisplayParameter?> {
    override fun initialize(constraintAnnotation: ValidDisplayParameter?) {}

    /**
     * Created once per validator and given each call's reporter and the UI profile, so its
     * trending findings land in the same result as the other checks.
     */
    private val trendingSpecificationValidator: TrendingValidator = TrendingValidator()

    override fun isValid(
        parameter: DisplayParameter?,
        context: ConstraintValidatorContext
    ): Boolean {
        context.disableDefaultConstraintViolation()

        // A null parameter fails without any message, since the default violation was already
        // disabled.
        if (parameter == null) {
            return false
        }

        return ParameterChecker(context, parameter).validate()
    }

    /**
     * Inner so that the checks can read uiProfile, javascriptSyntaxChecker and the trending
     * validator; a new instance per parameter keeps each reporter's valid flag separate.
     */
    private inner class ParameterChecker(
        context: ConstraintValidatorContext,
        private val displayParameter: DisplayParameter
    ) {
        private val reporter = ViolationReporter(context, displayParameter)

        /**
         * A button needs an action, and the two workflow actions need matching configuration:
         * CONFIGURED_WORKFLOW on a parameter named 'calibrate' passes only if some configurable
         * workflow is also named 'calibrate'. A non-button parameter must leave buttonAction null.
         */
        private fun checkButtonAction() {
            if (displayParameter.displayType == DisplayParameter.DisplayType.BUTTON) {
                if (displayParameter.buttonAction == null) {
                    displayParameter.dpButtonAction
                    reporter.reportViolation("button parameter must have a buttonAction defined")
                }

                if (displayParameter.buttonAction == DisplayParameter.ButtonAction.CONFIGURED_WORKFLOW) {
                    val isConfiguredWorkflow = uiProfile.configurableWorkflows.any {
                        it.name == displayParameter.name
                    }

                    if (!isConfiguredWorkflow) {
                        reporter.reportViolation("No workflow with name ${displayParameter.name} configured.")
                    }
                }

                if (displayParameter.buttonAction == DisplayParameter.ButtonAction.PR_JR_QR_COMMISSIONING
                    && uiProfile.prJrQrCommissioningConfiguration == null
                ) {
                    reporter.reportViolation("No PR/JR/QR Commissioning workflow configured.")
                }
            } else {
                if (displayParameter.buttonAction == null) {
                    displayParameter.dpButtonAction
                } else {
                    reporter.reportViolation(
                        "parameter with type %s can not have a buttonAction",
                        displayParameter.displayType
                    )
                }
            }
        }

        private fun checkAll() {
            checkButtonAction()
            checkButtonFunctions()
        }

        /**
         * A change warning and resettability exclude each other; without a warning message nothing
         * is checked.
         */
        private fun checkChangeWarning() {
            if (displayParameter.changeWarningMessage == null) {
                return
            }

            if (displayParameter.isResettable) {
                reporter.reportViolation("parameter with a change warning must must not be resettable")
            }
        }

        /**
         * A parameter that is neither editable nor resettable may have no outputs at all, and it
         * returns before the writability loop. Any other parameter, including a non-editable
         * resettable one, must have only writable outputs, and each failing output is reported by
         * name.
         */
        private fun checkEditability() {
            if (displayParameter.editable.isNo && !displayParameter.isResettable) {
                if (!displayParameter.outputDeviceProperties.isEmpty()) {
                    reporter.reportViolation("non-editable parameter must not have any outputDeviceProperties defined")
                }
                return
            }

            for (property in displayParameter.outputDeviceProperties) {
                val propertyName = property.propertyName
                if (!property.isWritable) {
                    reporter.reportViolation(
                        "output device property %s is not writable",
                        propertyName
                    )
                }
            }
        }

        /**
         * Enum values belong only to ENUM parameters: a non-ENUM parameter fails if the list is
         * present, even when empty, while an ENUM parameter fails if the list is null or empty.
         */
        private fun checkEnumValues() {
            if (displayParameter.displayType !== DisplayParameter.DisplayType.ENUM) {
                if (displayParameter.enumValues != null) {
                    reporter.reportViolation("enumValues must only be defined for parameters with display type Enum")
                }
                return
            }
            if (displayParameter.enumValues == null || displayParameter.enumValues.isEmpty()) {
                reporter.reportViolation("parameter with displayType Enum must have 'enumValues' defined")
            }
        }

        private fun checkHealthStatus() {
            if (displayParameter.getHealthStatus == null) {
                return
            }

            if (displayParameter.expertMode) {
                reporter.reportViolation("parameter with getHealthStatus must not have expertMode flag set")
            }
        }

        /**
         * A button carries no value: neither script function may be set, and editable must be
         * exactly NO.
         */
        private fun checkButtonFunctions() {
            if (displayParameter.displayType == DisplayParameter.DisplayType.BUTTON) {
                if (displayParameter.getDisplayValue != null) {
                    reporter.reportViolation("button parameter can not have getDisplayValue function")
                }

                if (displayParameter.setDeviceValues != null) {
                    reporter.reportViolation("button parameter can not have setDeviceValues function")
                }

                if (displayParameter.editable != DisplayParameter.Editable.NO) {
                    reporter.reportViolation("button parameter can not have editable defined")
                }
            }
        }

        /**
         * Outputs must be a subset of the inputs; an empty output list always passes.
         */
        private fun checkInputContainsOutput() {
            val inputDeviceProperties = displayParameter.inputDeviceProperties
            val outputDeviceProperties = displayParameter.outputDeviceProperties
            if (!inputDeviceProperties.containsAll(outputDeviceProperties)) {
                reporter.reportViolation("inputDeviceProperties does not contain all outputDeviceProperties")
            }
        }

        /**
         * The property type is checked against the display type only when there is exactly one
         * input and no getDisplayValue script; with two or more inputs, checkScriptFunctions
         * demands the script instead.
         */
        private fun checkSingleInputType() {
            if (displayParameter.inputDeviceProperties.size == 1 && displayParameter.getDisplayValue == null) {
                checkPropertyType(Iterables.getOnlyElement(displayParameter.inputDeviceProperties)!!)
            }
        }

        /**
         * Two or more inputs require getDisplayValue and two or more outputs require
         * setDeviceValues; zero or one of either needs no script.
         */
        private fun checkScriptFunctions() {
            if (displayParameter.inputDeviceProperties.size > 1 && displayParameter.getDisplayValue == null) {
                reporter.reportViolation("missing function getDisplayValue")
            }

            if (displayParameter.outputDeviceProperties.size > 1 && displayParameter.setDeviceValues == null) {
                reporter.reportViolation("missing function setDeviceValues")
            }

            // Parses as (getDisplayValue == null) == (setDeviceValues == null), which is true when
            // both or neither are defined; an editable parameter with only one of them fails.
            val functionDefinitionCorrect =
                displayParameter.getDisplayValue == null == (displayParameter.setDeviceValues == null)

            if (displayParameter.editable.allowsEditing() && !functionDefinitionCorrect) {
                reporter.reportViolation("only either getDisplayValue or setDeviceValues is defined for editable parameter")
            }

            // getDisplayValue is linted against the input properties only, while setDeviceValues
            // below is linted against inputs plus outputs. A non-null linter result is the error
            // text, placed on its own line by %n.
            val getDisplayValue = displayParameter.getDisplayValue
            if (getDisplayValue != null) {
                val errorMessage = javascriptSyntaxChecker.lint(
                    getDisplayValue, displayParameter.inputDeviceProperties
                )
                if (errorMessage != null) {
                    reporter.reportViolation(
                        "JavaScript syntax error(s) in getDisplayValue of %s:%n%s",
                        displayParameter.name, errorMessage
                    )
                }
            }

            val setDeviceValues = displayParameter.setDeviceValues
            if (setDeviceValues != null) {
                val errorMessage = javascriptSyntaxChecker.lint(
                    setDeviceValues,
                    displayParameter.inputDeviceProperties + displayParameter.outputDeviceProperties
                )
                if (errorMessage != null) {
                    reporter.reportViolation(
                        "JavaScript syntax error(s) in setDeviceValues of %s:%n%s",
                        displayParameter.name, errorMessage
                    )
                }
            }
        }

        /**
         * Equal bounds pass; only a minimum greater than the maximum fails, for example minValue
         * 10 with maxValue 5. A missing bound skips the check.
         */
        private fun checkValueRange() {
            if (displayParameter.minValue != null && displayParameter.maxValue != null
                && displayParameter.minValue.compareTo(displayParameter.maxValue) > 0
            ) {
                reporter.reportViolation("minValue must be smaller or equal to maxValue")
            }
        }

        private fun checkTextTitles() {
            if (displayParameter.displayTitle != null) {
                reporter.reportViolation(
                    "text parameter can not have any display titles.",
                    displayParameter.displayType
                )
            }
        }

        /**
         * Every output of a TEXT parameter must have access mode NOT_ON_DEVICE; a single output
         * with any other mode is enough to fail.
         */
        private fun checkTextOutputs() {
            if (displayParameter.outputDeviceProperties.any { it.accessMode != PropertyAccessMode.NOT_ON_DEVICE }) {
                reporter.reportViolation(
                    "text parameter OutputDeviceProperties can not be on device.",
                    displayParameter.displayType
                )
            }
        }

        /**
         * Type-checks a lone output when no setDeviceValues script exists. When inputs equal
         * outputs, that property was also the single input and checkSingleInputType already
         * covered it if getDisplayValue is null, so it is skipped here.
         */
        private fun checkSingleOutputType() {
            if (displayParameter.outputDeviceProperties.size == 1 && displayParameter.setDeviceValues == null && displayParameter.inputDeviceProperties != displayParameter.outputDeviceProperties) {
                checkPropertyType(Iterables.getOnlyElement(displayParameter.outputDeviceProperties)!!)
            }
        }

        /**
         * Overridden properties must be a subset of the outputs.
         */
        private fun checkOverriddenProperties() {
            val outputDeviceProperties = displayParameter.outputDeviceProperties
            val overriddenDeviceProperties = displayParameter.overriddenDeviceProperties
            if (!outputDeviceProperties.containsAll(overriddenDeviceProperties)) {
                reporter.reportViolation("outputDeviceProperties does not contain all overriddenDeviceProperties")
            }
        }

        /**
         * ENUM and NUMBER accept INTEGER or REAL properties, STRING accepts STRING or SERIAL, and
         * every other display type accepts any property type.
         */
        private fun checkPropertyType(deviceProperty: DeviceProperty) {
            when (displayParameter.displayType) {
                DisplayParameter.DisplayType.ENUM, DisplayParameter.DisplayType.NUMBER -> if (deviceProperty.type !== PropertyType.INTEGER && deviceProperty.type !== PropertyType.REAL) {
                    reporter.reportViolation(
                        "device property %s has type %s, which is not supported for parameters with display type %s; must be %s",
                        deviceProperty.propertyName, deviceProperty.type,
                        displayParameter.displayType, PropertyType.INTEGER
                    )
                }

                DisplayParameter.DisplayType.STRING -> {
                    val supportedTypes =
                        EnumSet.of<PropertyType>(PropertyType.STRING, PropertyType.SERIAL)
                    if (!supportedTypes.contains(deviceProperty.type)) {
                        reporter.reportViolation(
                            "device property %s has type %s, which is not supported for parameters with display type %s; must be one of %s",
                            deviceProperty.propertyName, deviceProperty.type,
                            displayParameter.displayType, supportedTypes
                        )
                    }
                }

                else -> {}
            }
        }

        /**
         * Resetting and editing exclude each other: a resettable parameter fails if its editable
         * setting allows editing.
         */
        private fun checkResettable() {
            if (!displayParameter.isResettable) {
                return
            }

            if (displayParameter.editable.allowsEditing()) {
                reporter.reportViolation("parameter with resettableTo must not be editable")
            }
        }

        /**
         * A group id that is neither null nor empty is allowed only on STRING parameters. A group
         * root needs an id that is not blank, so an id made only of spaces fails the second rule
         * but still counts for the first.
         */
        private fun checkReusableTextGroup() {
            val groupId = displayParameter.reusableTextComponentGroupId

            if (!groupId.isNullOrEmpty() && displayParameter.displayType != DisplayParameter.DisplayType.STRING) {
                reporter.reportViolation("parameter with type ${displayParameter.displayType} must not have reusableTextComponentGroupId defined")
            }

            if (displayParameter.isReusableTextComponentGroupRoot && displayParameter.reusableTextComponentGroupId.isNullOrBlank()) {
                reporter.reportViolation("reusableTextComponentGroupId must be defined if isReusableTextComponentGroupRoot is set")
            }
        }

        /**
         * When the scaling factor or offset differs from the defaults 1.0 and 0 and there is
         * exactly one input, the parameter must carry that property's name. For example,
         * scalingFactor 0.1 with input 'temp_raw' on a parameter named 'temp' fails.
         */
        private fun checkScalingNaming() {
            if ((displayParameter.scalingFactor != 1.0 || displayParameter.offsetValue != 0)
                && displayParameter.inputDeviceProperties.size == 1
                && Iterables.getOnlyElement(displayParameter.inputDeviceProperties).propertyName != displayParameter.name
            ) {
                reporter.reportViolation(
                    "parameter (%s) may not be named differently than its only inputDeviceProperty (%s) if offset or scalingFactor are defined",
                    displayParameter.name,
                    Iterables.getOnlyElement(displayParameter.inputDeviceProperties).propertyName
                )
            }
        }

        /**
         * TEXT parameters get two extra rules: their outputs must stay off the device and they may
         * have no display title.
         */
        private fun checkTextParameter() {
            if (displayParameter.displayType == DisplayParameter.DisplayType.TEXT) {
                checkTextOutputs()
                checkTextTitles()
            }
        }

        /**
         * Every check runs even after earlier failures, so all violations reach the context in
         * this order. The result is false once any check, or the trending validator, has reported
         * through the shared reporter.
         */
        fun validate(): Boolean {
            checkValueRange()
            checkScriptFunctions()
            checkInputContainsOutput()
            checkOverriddenProperties()
            checkSingleInputType()
            checkSingleOutputType()
            checkEnumValues()
            checkEditability()
            checkResettable()
            checkChangeWarning()
            checkHealthStatus()
            checkScalingNaming()
            checkAll()
            checkTextParameter()
            trendingSpecificationValidator.validateTrending(
                displayParameter.trendingConfiguration,
                reporter,
                uiProfile
            )
            checkReusableTextGroup()
            return reporter.isValid
        }
    }

    /**
     * Public nested class, shared with the trending validator, that turns each reported rule into
     * a constraint violation and remembers whether any was reported.
     */
    class ViolationReporter(
        private val context: ConstraintValidatorContext,
        private val displayParameter: DisplayParameter
    ) {
        /**
         * Starts true and only ever turns false; outside code can read it but cannot reset it.
         */
        var isValid: Boolean = true
            private set

        /**
         * Formats the message with its arguments, then appends the parameter name. For example,
         * ('output device property %s is not writable', 'speed') on parameter 'motor' gives
         * 'output device property speed is not writable (in display parameter 'motor')'. A null
         * formatString throws at the !! assertion.
         */
        fun reportViolation(formatString: String?, vararg args: Any) {
            isValid = false
            var message = String.format(formatString!!, *args)
            message = String.format("%s (in display parameter '%s')", message, displayParameter.name)
            context.buildConstraintViolationWithTemplate(message).addConstraintViolation()
        }
    }
}
