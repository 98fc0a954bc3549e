/*
 * Checks that a PR/JR/QR commissioning workflow fits every profile it lists as compatible. isValid
 * resolves each listed DhvDdv through the ProfileReferenceResolver and wraps the result in a
 * WorkflowProfileCheck. That check takes each display parameter of the workflow's configuration
 * sections and compares it with the parameter of the same name in the resolved profile. Output
 * device properties are compared first, then input ones: first by the list of names, then field by
 * field, skipping the ignored fields. Every failure adds a violation to the shared context, and
 * the workflow is valid only if every profile loads and passes.
 */
package ch.evvarix.nfcapp.profile.validation

import ch.evvarix.nfcapp.model.ui.DhvDdv
import ch.evvarix.nfcapp.model.ui.DisplayParameter
import ch.evvarix.nfcapp.model.ui.PrJrQrCommissioningWorkflowConfiguration
import ch.evvarix.nfcapp.model.ui.UiProfile
import ch.evvarix.nfcapp.profile.DeviceProperty
import kotlin.reflect.full.memberProperties
import javax.validation.ConstraintValidator
import javax.validation.ConstraintValidatorContext

class PrJrQrCommissioningWorkflowConfigurationValidator(private val profileReferenceResolver: ProfileReferenceResolver) : ConstraintValidator<ValidPrJrQrCommissioningWorkflowConfiguration, PrJrQrCommissioningWorkflowConfiguration> {
    override fun initialize(constraintAnnotation: ValidPrJrQrCommissioningWorkflowConfiguration?) {}

    override fun isValid(value: PrJrQrCommissioningWorkflowConfiguration, context: ConstraintValidatorContext): Boolean {
        // An empty compatibleProfiles gives true. isCompatible runs inside all, which stops at the
        // first null or incompatible entry, so profiles after it are neither checked nor reported.
        return value
                .compatibleProfiles
                .map { dhvDdv ->
                    try {
                        val uiProfile = profileReferenceResolver.resolve(dhvDdv.dhv, dhvDdv.ddv)
                        WorkflowProfileCheck(value, dhvDdv, uiProfile, context)
                    } catch (e: Exception) {
                        addViolation(context, value, dhvDdv, "Failed to load profile")
                        null
                    }
                }
                .all { it != null && it.isCompatible() }
    }

    private fun addViolation(context: ConstraintValidatorContext, workflow: PrJrQrCommissioningWorkflowConfiguration, profile: DhvDdv, message: String) {
        context
                .buildConstraintViolationWithTemplate("PR/JR/QR Commissioning Workflow '${workflow.id}' is not compatible with profile $profile: $message")
                .addConstraintViolation()
    }

    // Fields of device properties that may differ between profiles; all other fields must be equal.
    companion object {
        /**
         * Only the names are kept, so the filter below compares by name. These eight fields are
         * excluded.
         */
        private val namesOfPropertiesToIgnore = listOf(
                DeviceProperty::eepromDataBlockIndex,
                DeviceProperty::address,
                DeviceProperty::defaultValue,
                DeviceProperty::devicePropertyId,
                DeviceProperty::isPublishedInCloud,
                DeviceProperty::isPrivacyRelevant,
                DeviceProperty::cloudUploadType,
                DeviceProperty::softwareModuleVersionKey
        ).map { it.name }.toSet()
        /**
         * Built once by reflection. It holds every other member property of DeviceProperty,
         * including propertyName, and each is compared with equals.
         */
        private val propertyValuesToBeEqual = DeviceProperty::class.memberProperties.filter { it.name !in namesOfPropertiesToIgnore }
    }

    /**
     * Inner, so it can reach addViolation. Each instance covers one workflow and profile pair.
     */
    private inner class WorkflowProfileCheck(
            private val workflow: PrJrQrCommissioningWorkflowConfiguration,
            private val dhvDdv: DhvDdv,
            private val otherProfile: UiProfile,
            private val context: ConstraintValidatorContext
    ) {
        private fun reportViolation(message: String) {
            addViolation(context, workflow, dhvDdv, message)
        }

        /**
         * @return true if the device properties of both display parameters match, false otherwise
         * (a violation is reported in that case).
         */
        private fun checkDeviceProperties(originalParameter: DisplayParameter, otherParameter: DisplayParameter, type: String, getProperties: (DisplayParameter) -> Iterable<DeviceProperty>): Boolean {
            // Both lists must hold the same names in the same order, so [a, b] against [b, a]
            // fails here, since their string forms differ.
            val originalProperties: Iterable<DeviceProperty> = getProperties(originalParameter)
            val otherProperties: Iterable<DeviceProperty> = getProperties(otherParameter)

            fun propertyNames(names: Iterable<DeviceProperty>) = names.map { it.propertyName }.toList().toString()

            if (propertyNames(originalProperties) != propertyNames(otherProperties)) {
                reportViolation("Differing $type device properties for display parameter '${originalParameter.name}'. " +
                        "Expected ${propertyNames(originalProperties)}, but was ${propertyNames(otherProperties)}")
                return false
            }
            originalProperties.forEach { originalProperty ->
                val otherProperty = requireNotNull(otherProperties.firstOrNull { it.propertyName == originalProperty.propertyName })
                // Stops at the first differing field, so each property reports at most one
                // violation.
                propertyValuesToBeEqual.forEach { property ->
                    if (property.get(originalProperty) != property.get(otherProperty)) {
                        reportViolation("Differing value for field '${property.name}' in $type device property '${originalProperty.propertyName}' " +
                                "of display parameter '${originalParameter.name}'")
                        return false
                    }
                }
            }
            return true
        }

        private fun matchesParameter(originalParameter: DisplayParameter, otherParameter: DisplayParameter): Boolean {
            // Because of &&, input properties are checked only if the output properties matched,
            // so a parameter reports at most one violation.
            return checkDeviceProperties(originalParameter, otherParameter, "output") { it.outputDeviceProperties } &&
                    checkDeviceProperties(originalParameter, otherParameter, "input") { it.inputDeviceProperties }
        }

        fun isCompatible(): Boolean {
            // Returns at the first missing or mismatched parameter. Parameters in the profile that
            // the workflow does not use are never checked.
            val allParameters = workflow.configurationSections.flatMap { it.parameters }
            for (parameter in allParameters) {
                val otherParameter = otherProfile.getParameter(parameter.name)
                if (otherParameter == null) {
                    reportViolation("There is no display parameter with name '${parameter.name}'")
                    return false
                }
                if (!matchesParameter(parameter, otherParameter)) {
                    return false
                }
            }
            return true
        }
    }
}
