/*
 * Checks a simple commissioning workflow configuration against the UI profile, the device profile
 * and the profile files, acting as the Bean Validation constraint validator for
 * ValidSimpleCommissioningConfiguration. isValid first stores the context, then runs five checks
 * in a fixed order. Each failing check calls addViolation, which adds a message to the context and
 * clears the shared isValid flag. Every check runs even when an earlier one has failed, so all
 * problems are reported together. The image lookup passes the warnings list given at construction
 * to the fileLoader.
 */
package ch.evvarix.nfcapp.profile.validation

import ch.evvarix.nfcapp.model.ui.SimpleCommissioningWorkflowConfiguration
import ch.evvarix.nfcapp.model.ui.UiProfile
import ch.evvarix.nfcapp.profile.DeviceProfile
import ch.evvarix.nfcapp.profile.ProfileFileLoader
import ch.evvarix.nfcapp.profile.ProfileWarning

import javax.validation.ConstraintValidator
import javax.validation.ConstraintValidatorContext

class SimpleCommissioningConfigurationValidator(
        val uiProfile: UiProfile,
        val deviceProfile: DeviceProfile,
        val fileLoader: ProfileFileLoader,
        val warnings: MutableList<ProfileWarning>) : ConstraintValidator<ValidSimpleCommissioningConfiguration, SimpleCommissioningWorkflowConfiguration> {

    /**
     * Only addViolation clears this flag, and isValid returns it; it is set to true only here, at
     * construction.
     */
    private var isValid: Boolean = true
    /**
     * Assigned at the start of isValid before any check runs, because addViolation needs it;
     * reading this lateinit property before then would throw.
     */
    private lateinit var context: ConstraintValidatorContext

    override fun initialize(constraintAnnotation: ValidSimpleCommissioningConfiguration?) {
    }

    override fun isValid(configuration: SimpleCommissioningWorkflowConfiguration, context: ConstraintValidatorContext): Boolean {
        this.context = context
        validateSuccessImage(configuration);
        validateReadOnlyParametersArePresentInDeviceProfile(configuration)
        validateSuccessMessageStringsArePresentInDeviceProfile(configuration)
        validateExcludedParametersAreNotListedInGroups(configuration)
        validateOutputDevicePropertiesOfExcludedParametersAreNotAccidentallyWritten(configuration)
        return isValid
    }

    private fun addViolation(violationDetail: String) {
        isValid = false
        context.buildConstraintViolationWithTemplate(violationDetail).addConstraintViolation()
    }

    private fun validateExcludedParametersAreNotListedInGroups(configuration: SimpleCommissioningWorkflowConfiguration) {
        // Null groups count as no groups; the groups are flattened so that each excluded parameter
        // appearing in any group adds one violation.
        val displayParametersOfGroups = configuration.displayParameterGroups.orEmpty().flatten()
        val excludedParametersAsPartOfGroups = configuration.excludeDisplayParameters.filter { displayParametersOfGroups.contains(it) }
        excludedParametersAsPartOfGroups.forEach {
            addViolation("Excluded display parameter '${it.name}' cannot be listed as part of the displayParameterGroups")
        }
    }

    /**
     * if an excluded parameter writes a property which would be unexpectedly written by a non-excluded parameter we need to throw an error.
     * if the author made a decision about this write activity by adding it to the overriddenDeviceProperties, the validation is not needed.
     */
    private fun validateOutputDevicePropertiesOfExcludedParametersAreNotAccidentallyWritten(configuration: SimpleCommissioningWorkflowConfiguration) {
        // Example: excluded A outputs p1 and p2, non-excluded B outputs p2, and
        // overriddenDeviceProperties is empty, so one violation is raised for p2; listing p2 there
        // removes it. Outputs are intersected by equality, while the override list is matched by
        // propertyName.
        configuration.excludeDisplayParameters.forEach { excludedParameter ->
            val nonExcludedParameters = uiProfile.parameters - configuration.excludeDisplayParameters
            nonExcludedParameters.forEach { nonExcluded ->
                val unwantedOutput = excludedParameter.outputDeviceProperties.intersect(nonExcluded.outputDeviceProperties)
                        .filter { !configuration.overriddenDeviceProperties.contains(it.propertyName) }
                unwantedOutput.forEach {
                    addViolation("Excluded display parameter '${excludedParameter.name}' references output property '${it.propertyName}' " +
                            "which is also referenced by display parameter '${nonExcluded.name}'. You must either also exclude '${nonExcluded.name}' " +
                            "or add '${it.propertyName}' to the overriddenDeviceProperties")
                }
            }
        }
    }

    private fun validateReadOnlyParametersArePresentInDeviceProfile(configuration: SimpleCommissioningWorkflowConfiguration) {
        // A null list means nothing to check; each name that does not resolve in the device
        // profile adds its own violation.
        configuration.devicePropertiesEnforcedToBeEqualBetweenSourceAndTarget.orEmpty()
                .forEach {
                    if (deviceProfile.getPropertyByName(it) == null) {
                        addViolation("Device property with name $it is not present in device profile.")
                    }
                }
    }

    private fun validateSuccessImage(configuration: SimpleCommissioningWorkflowConfiguration) {
        // With no picture configured there is nothing to check; otherwise the file is looked up
        // relative to the device profile source.
        if (configuration.successPicture != null) {
            if (!fileLoader.exists(configuration.successPicture, deviceProfile.source, ProfileFileLoader.LoadMode.LENIENT, warnings)) {
                addViolation("Image '${configuration.successPicture}' is missing (referenced from simple commissioning workflow)")
            }
        }
    }

    private fun validateSuccessMessageStringsArePresentInDeviceProfile(configuration: SimpleCommissioningWorkflowConfiguration) {
        // Both names go into a set, so when they are equal the name is checked and reported only
        // once.
        setOf(configuration.successMessageNameDeviceProperty, configuration.successMessageSerialNumberDeviceProperty).forEach {
            if (deviceProfile.getPropertyByName(it) == null) {
                addViolation("Device property with name $it is not present in device profile.")
            }
        }
    }
}
