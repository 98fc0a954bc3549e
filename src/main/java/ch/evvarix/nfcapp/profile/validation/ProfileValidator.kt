/*
 * Runs Bean Validation over UI and device profiles and turns any violations into a
 * ProfileLoadException with a sorted, readable message. Each call builds a fresh Validator through
 * usingContext on the shared ValidatorFactory and plugs in a constraint validator factory bound to
 * that call's profiles, so injected state does not carry over between calls. UI profile validation
 * also fails when the import registry reports duplicate strings, parameters or configured
 * workflows. If it passes, it returns the non-fatal warnings that validators collected. Device
 * profile validation uses ProfileValidatorFactory with the special-purpose properties and returns
 * nothing on success.
 */
package ch.evvarix.nfcapp.profile.validation

import android.content.Context
import ch.evvarix.nfcapp.model.ui.UiDataRegistry
import ch.evvarix.nfcapp.model.ui.UiProfile
import ch.evvarix.nfcapp.profile.DeviceProfile
import ch.evvarix.nfcapp.profile.ProfileFileLoader
import ch.evvarix.nfcapp.profile.ProfileLoadException
import ch.evvarix.nfcapp.profile.ProfileWarning
import script.lint.JavascriptMetadata
import javax.validation.ConstraintViolation
import javax.validation.Validator
import javax.validation.ValidatorFactory

/**
 * The first parameter's type is fully qualified because it shares its simple name with this class.
 */
class ProfileValidator(
        private val specialPurposeProperties: ch.evvarix.nfcapp.profile.ProfileValidator,
        private val validatorFactory: ValidatorFactory,
        private val androidContext: Context,
        private val javascriptMetadata: JavascriptMetadata,
        private val uiProfileImportRegistry: UiDataRegistry,
        private val fileLoader: ProfileFileLoader
) {
    private fun createUiProfileValidator(
            deviceProfile: DeviceProfile,
            uiProfile: UiProfile,
            profileReferenceResolver: ProfileReferenceResolver,
            warnings: MutableList<ProfileWarning>

    ): Validator {
        // usingContext leaves the shared factory unchanged. The warnings list passed in is the one
        // that validators fill during validate.
        return validatorFactory.usingContext()
                .constraintValidatorFactory(
                        ProfileConstraintValidatorFactory(
                                deviceProfile,
                                uiProfile,
                                androidContext,
                                javascriptMetadata,
                                fileLoader,
                                profileReferenceResolver,
                                warnings
                        )
                )
                .validator
    }

    private fun createDeviceProfileValidator(
            deviceProfile: DeviceProfile
    ): Validator {
        return validatorFactory.usingContext()
                .constraintValidatorFactory(
                        ProfileValidatorFactory(
                                deviceProfile,
                                specialPurposeProperties)
                )
                .validator
    }

    private fun buildUiProfileMessage(
            duplicateViolations: List<String>,
            constraintViolations: Set<ConstraintViolation<*>>): String {
        // Each entry starts with a newline and is joined with another, so violations are separated
        // by blank lines. For example, "a: x" and "b: y" give "\na: x\n\nb: y". Sorting makes the
        // output independent of the set's iteration order.
        val constraintMessages = constraintViolations.map { "\n${it.propertyPath}: ${it.message}" }.sorted()
        // If there are no duplicates, the message starts with an empty line before the violations.
        return "${duplicateViolations.joinToString(separator = "\n")}\n${constraintMessages.joinToString(separator = "\n")}"
    }

    private fun buildDeviceProfileMessage(constraintViolations: Set<ConstraintViolation<*>>): String {
        return constraintViolations
                .map { "\n${it.propertyPath}: ${it.message}" }
                .sorted()
                .joinToString(separator = "\n")
    }

    /**
     * Groups are kept in a fixed order (strings, parameters, workflows), and each group is sorted
     * on its own. Each map value is printed through its string form.
     */
    private fun collectDuplicateWarnings(): MutableList<String> {
        val stringDuplicateWarnings = uiProfileImportRegistry.getStringDuplicates()
        val parameterDuplicateWarnings = uiProfileImportRegistry.getParameterDuplicates()
        val workflowDuplicateWarnings = uiProfileImportRegistry.getWorkflowDuplicates()

        val warnings = stringDuplicateWarnings.entries
                .map { "Duplicate string '${it.key}' found in: ${it.value}" }
                .sorted()
                .toMutableList()

        warnings.addAll(parameterDuplicateWarnings.entries
                .map { "Duplicate parameter '${it.key}' found in: ${it.value}" }
                .sorted())

        warnings.addAll(workflowDuplicateWarnings.entries
                .map { "Duplicate configuredWorkflow '${it.key}' found in: ${it.value}" }
                .sorted())

        return warnings
    }

    @Throws(ProfileLoadException::class)
    fun validateUiProfile(
            profileName: String,
            profile: UiProfile,
            deviceProfile: DeviceProfile,
            profileReferenceResolver: ProfileReferenceResolver
    ): List<ProfileWarning> {
        val warnings = mutableListOf<ProfileWarning>()
        // Duplicates come from the import registry's current state, not from the profile argument.
        val duplicateWarnings = collectDuplicateWarnings()
        val uiProfileValidator = createUiProfileValidator(deviceProfile, profile, profileReferenceResolver, warnings)
        val violations = uiProfileValidator.validate(profile)

        // Either source on its own is enough to fail. On failure, the warnings collected so far
        // are dropped along with the return value.
        if (violations.isNotEmpty() || duplicateWarnings.isNotEmpty()) {
            val message = "Validation of UI profile '$profileName' failed:\n${buildUiProfileMessage(duplicateWarnings, violations)}"
            throw ProfileLoadException(message)
        }

        // These are the warnings that validators appended during validate.
        return warnings
    }

    @Throws(ProfileLoadException::class)
    fun validateDeviceProfile(
            deviceProfile: DeviceProfile
    ) {
        val deviceProfileValidator = createDeviceProfileValidator(deviceProfile)
        val deviceProfileViolations = deviceProfileValidator.validate(deviceProfile)

        // Unlike the UI path, no duplicate check or warnings apply here.
        if (deviceProfileViolations.isNotEmpty()) {
            val message = "Validation of Device profile '${deviceProfile.name}' failed:\n${buildDeviceProfileMessage(deviceProfileViolations)}"
            throw ProfileLoadException(message)
        }

    }
}
