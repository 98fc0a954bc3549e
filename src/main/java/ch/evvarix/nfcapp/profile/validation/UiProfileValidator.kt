/*
 * Validates a whole UI profile as the Bean Validation constraint validator for ValidUiProfile.
 * isValid disables the default violation message and hands the profile to a new UiProfileChecks.
 * Its validate method runs every check, and each problem becomes its own violation message and
 * clears the valid flag. The checks cover disjoint output properties, references in input hints,
 * screen image files, buttons that need matching configuration, the mid sensor and configuration
 * pair, the digital ownership workflow link and reusable text groups. Image names in screen code
 * are found with IMAGE_NAME_REGEX and looked up through the fileLoader, which shares the warnings
 * list.
 */
package ch.evvarix.nfcapp.profile.validation

import ch.evvarix.nfcapp.model.ui.DisplayParameter
import ch.evvarix.nfcapp.model.ui.DisplayParameter.ButtonAction
import ch.evvarix.nfcapp.model.ui.DisplayParameter.DisplayType
import ch.evvarix.nfcapp.model.ui.UiProfile
import ch.evvarix.nfcapp.profile.DeviceProperty
import ch.evvarix.nfcapp.profile.ProfileException
import ch.evvarix.nfcapp.profile.ProfileFileLoader
import ch.evvarix.nfcapp.profile.ProfileWarning
import ch.evvarix.nfcapp.profile.SlaveType
import ch.evvarix.nfcapp.profile.getExactlyOneBrokeredSlaveForType

import javax.validation.ConstraintValidator
import javax.validation.ConstraintValidatorContext

class UiProfileValidator(
        private val fileLoader: ProfileFileLoader,
        private val warnings: MutableList<ProfileWarning>
) : ConstraintValidator<ValidUiProfile, UiProfile> {

    companion object {
        /**
         * Matches a name that starts with a letter, continues with letters, digits, underscores or
         * hyphens, and ends in .png, .jpg or .jpeg in any case; it is unanchored, so findAll can
         * pick names out of longer text.
         */
        private val IMAGE_NAME_REGEX = Regex("[a-z][a-z0-9_\\-]*\\.(png|jpg|jpeg)", RegexOption.IGNORE_CASE)

        /**
         * Example: the text x ? "ok_icon.png" : "Fail-2.JPG" yields ok_icon.png and Fail-2.JPG, in
         * order of appearance.
         */
        fun String.findImageNames(): List<String> = IMAGE_NAME_REGEX.findAll(this).map { match -> match.value }.toList()
    }

    override fun initialize(constraintAnnotation: ValidUiProfile) {
        // nothing to do
    }

    /**
     * A fresh UiProfileChecks is built on every call, so its valid flag starts true for each
     * profile and no state carries over between validations.
     */
    override fun isValid(uiProfile: UiProfile, context: ConstraintValidatorContext): Boolean {
        // disable the built-in constraint violation message composition
        context.disableDefaultConstraintViolation()

        return UiProfileChecks(context, uiProfile, fileLoader, warnings).validate()
    }

    private class UiProfileChecks(
            private val context: ConstraintValidatorContext,
            private val uiProfile: UiProfile,
            private val fileLoader: ProfileFileLoader,
            private val warnings: MutableList<ProfileWarning>
    ) {
        private var valid = true

        /**
         * The text is passed in as a message template, so any inserted text goes through message
         * interpolation; see the escaping in checkInputHintReferences.
         */
        private fun addViolation(violationText: String) {
            valid = false
            context.buildConstraintViolationWithTemplate(violationText).addConstraintViolation()
        }

        /**
         * The checks run in sequence regardless of earlier failures, so a single validation
         * reports every problem it finds.
         */
        fun validate(): Boolean {
            // apply all checks
            checkOutputPropertiesDisjunct()
            checkInputHints()
            checkScreenImages()
            checkCalibrationButton()
            checkMidActivationButton()
            checkMidReportButton()
            checkMidReportSensor()
            checkMidConfigurationPair()
            checkResetButton()
            checkRestartButton()
            checkDigitalOwnershipWorkflow()
            checkReusableTextGroups()
            return valid
        }

        private fun checkDigitalOwnershipWorkflow() {
            // when digitalOwnershipViaDeviceWorkflowName is configured, a workflow must exist with such name.
            uiProfile.digitalOwnershipWorkflowConfiguration?.let {
                // Only a configured name is checked; a missing ownership configuration or a
                // missing name passes.
                if (it.digitalOwnershipViaDeviceWorkflowName != null) {
                    val linkedWorkflowExists = uiProfile.configurableWorkflows.any { workflow -> workflow.name == it.digitalOwnershipViaDeviceWorkflowName }
                    if (!linkedWorkflowExists) {
                        addViolation("deviceOwnershipViaDeviceWorkflowName $it must reference an existing configurableWorkflow.")
                    }
                }
            }
        }
        private fun checkMidReportSensor() {
            if (uiProfile.midReportConfiguration != null) {
                checkBrokeredSlaveType(SlaveType.MID_SENSOR, "mid report can not be configured if component modelling information for the sensor module is not available.")
            }
        }

        /**
         * Only a ProfileException from getExactlyOneBrokeredSlaveForType counts as a failure; the
         * returned slave is discarded, and other exceptions propagate out of validate.
         */
        private fun checkBrokeredSlaveType(type: SlaveType, errorMessage: String) {
            try {
                val deviceProfile = uiProfile.deviceProfile
                deviceProfile.getExactlyOneBrokeredSlaveForType(type)
            } catch (exception: ProfileException) {
                addViolation(errorMessage)
            }
        }

        private fun checkCalibrationButton() {
            // The calibration button is recognised by its parameter name, not by a buttonAction as
            // in the other button checks.
            val buttonParameter = uiProfile.parameters.any {
                it.displayType == DisplayType.BUTTON &&
                        it.name == "START_CALIBRATION_DIALOG"
            }
            if (buttonParameter && uiProfile.calibrationConfiguration == null) {
                addViolation("If START_CALIBRATION_DIALOG button is referenced, calibration needs to be configured in UiProfile.")
            }

        }

        private fun checkInputHintReferences(displayParameter: DisplayParameter) {
            val inputHint = displayParameter.inputHint ?: return
            // Every text in the hint's values map is scanned. Each match of
            // PARAMETER_REFERENCE_PATTERN supplies the referenced name in group 1, and every
            // unresolved occurrence adds its own violation, so a name repeated twice yields two
            // violations.
            for (hintText in inputHint.values.values) {
                val matcher = DisplayParameter.PARAMETER_REFERENCE_PATTERN.matcher(hintText)
                while (matcher.find()) {
                    val referencedParameterName = matcher.group(1)
                    if (!uiProfile.hasParameter(referencedParameterName)) {
                        // The backslashes escape the dollar sign and braces, so message
                        // interpolation shows the reference literally as ${name} instead of
                        // evaluating it.
                        addViolation("reference to unknown display parameter ('\\\$\\{${referencedParameterName}\\}') in inputHint for '${displayParameter.name}'")
                    }
                }
            }
        }

        private fun checkInputHints() {
            uiProfile.parameters.forEach(this::checkInputHintReferences)
        }

        private fun checkMidActivationButton() {
            val buttonParameter = uiProfile.parameters.any {
                it.displayType == DisplayType.BUTTON &&
                        it.buttonAction == ButtonAction.START_MID_ACTIVATION
            }
            if (buttonParameter && uiProfile.midActivationConfiguration == null) {
                addViolation("If START_MID_ACTIVATION button is referenced, mid activation needs to be configured in UiProfile.")
            }
        }

        private fun checkMidConfigurationPair() {
            // xor flags the case where exactly one of the two is configured; having both or
            // neither passes.
            if ((uiProfile.midReportConfiguration == null) xor (uiProfile.midActivationConfiguration == null)) {
                addViolation("Both mid configuration and activation must be configured")
            }
        }

        private fun checkMidReportButton() {
            val buttonParameter = uiProfile.parameters.any {
                it.displayType == DisplayType.BUTTON &&
                        it.buttonAction == ButtonAction.START_MID_REPORT
            }
            if (buttonParameter && uiProfile.midReportConfiguration == null) {
                addViolation("If START_MID_REPORT button is referenced, mid report needs to be configured in UiProfile.")
            }
        }

        private fun checkOutputPropertiesDisjunct() {
            val outputs = mutableListOf<DeviceProperty>()
            // Within one parameter, the union merges equal outputs and overridden properties;
            // across parameters, each propertyName must then occur only once. Example: A outputs
            // p1 and overrides p1, and B outputs p1, so p1 counts 2 and is reported.
            uiProfile.parameters.forEach { parameter ->
                outputs.addAll(parameter.outputDeviceProperties.union(parameter.overriddenDeviceProperties))
            }
            // All duplicate names are collected into a single violation rather than one violation
            // per name.
            val duplicates = outputs.groupingBy { it.propertyName }.eachCount().filter { it.value > 1 }.keys
            if (duplicates.isNotEmpty()) {
                addViolation("the 'outputDeviceProperties' of the parameters in the UI profile are not disjunct (duplicates: $duplicates)")
            }

        }

        private fun checkResetButton() {
            val buttonParameter = uiProfile.parameters.any {
                it.displayType == DisplayType.BUTTON &&
                        it.buttonAction == ButtonAction.RESET_CONFIGURATION
            }
            // Both the reset-and-restart configuration and its resetConfigurationParameter are
            // required; the null check on the configuration comes first so that its field can be
            // read.
            if (buttonParameter && (uiProfile.resetAndRestartConfiguration == null || uiProfile.resetAndRestartConfiguration.resetConfigurationParameter == null)) {
                addViolation("If RESET_CONFIGURATION button is referenced, reset configuration and resetConfigurationParameter needs to be configured in UiProfile.")
            }
        }

        private fun checkRestartButton() {
            val buttonParameter = uiProfile.parameters.any {
                it.displayType == DisplayType.BUTTON &&
                        it.buttonAction == ButtonAction.RESTART_DEVICE
            }
            // Same rule as checkResetButton, except that the required field is
            // restartDeviceParameter.
            if (buttonParameter && (uiProfile.resetAndRestartConfiguration == null || uiProfile.resetAndRestartConfiguration.restartDeviceParameter == null)) {
                addViolation("If RESTART_DEVICE button is referenced, reset configuration and restartDeviceParameter needs to be configured in UiProfile.")
            }
        }

        private fun checkReusableTextGroups() {
            val reusableTextComponentIdsReferencedByParameters = uiProfile.parameters.mapNotNull { it.reusableTextComponentGroupId }
            // Each distinct group id referenced by any parameter must have exactly one root
            // parameter with that id. Example: ids g1, g1 and g2, with one root for g1 and none
            // for g2, give one violation, for g2 with a count of 0.
            reusableTextComponentIdsReferencedByParameters.distinct().forEach { id ->
                val nrOfParametersWithThisGroupId = uiProfile.parameters.count { it.reusableTextComponentGroupId == id && it.isReusableTextComponentGroupRoot }
                if (nrOfParametersWithThisGroupId != 1) {
                    addViolation("there must be exactly one parameter with isReusableTextComponentGroupRoot=yes for reusableTextComponentGroupId '$id', but profile contains $nrOfParametersWithThisGroupId such parameters")
                }
            }
        }

        private fun checkScreenImages() {
            uiProfile.screens.forEach { screen ->
                if (screen.image != null && screen.getImageName != null) {
                    addViolation("both 'image' and 'getImageName' are defined for screen '${screen.layout}'. At most one of the two may be specified.")
                }

                val imageNames = mutableListOf<String>()
                screen.image?.let { imageNames.add(it) }
                // Names are extracted from the getImageName code text by regex, so only literals
                // that match IMAGE_NAME_REGEX are checked.
                screen.getImageName?.code?.let { imageNames.addAll(it.findImageNames()) }

                imageNames.forEach {
                    // The lookup is relative to the device profile source and shares the warnings
                    // list; each missing file adds one violation.
                    if (!fileLoader.exists(it, uiProfile.deviceProfile.source, ProfileFileLoader.LoadMode.LENIENT, warnings)) {
                        addViolation("image '$it' is missing (referenced from screen '${screen.layout}')")
                    }
                }
            }
        }
    }
}
