/*
 * Supplies Bean Validation with constraint validators that carry the state of the profiles under
 * check: the device profile, UI profile, file loader, reference resolver and a shared warnings
 * list. getInstance compares the requested class against a fixed set of profile validators and
 * builds a new instance on every call. Any other class goes to Hibernate Validator's default
 * factory. Warnings that validators append end up in the list the caller passed in, so the caller
 * reads them after validate returns.
 */
package ch.evvarix.nfcapp.profile.validation

import android.content.Context
import ch.evvarix.nfcapp.model.ui.UiProfile
import ch.evvarix.nfcapp.profile.DeviceProfile
import ch.evvarix.nfcapp.profile.ProfileFileLoader
import ch.evvarix.nfcapp.profile.ProfileWarning
import script.lint.JavascriptMetadata
import script.lint.ScriptLinter
import javax.validation.ConstraintValidator
import javax.validation.ConstraintValidatorFactory
import org.hibernate.validator.internal.engine.constraintvalidation.ConstraintValidatorFactoryImpl

class ProfileConstraintValidatorFactory(
        private val deviceProfile: DeviceProfile,
        private val uiProfile: UiProfile,
        androidContext: Context,
        javascriptMetadata: JavascriptMetadata,
        private val fileLoader: ProfileFileLoader,
        private val profileReferenceResolver: ProfileReferenceResolver,
        private val warnings: MutableList<ProfileWarning>
) : ConstraintValidatorFactory {

    /**
     * Handles validators that need no profile state, such as those of the standard built-in
     * constraints.
     */
    private val defaultFactory = ConstraintValidatorFactoryImpl()
    /**
     * Built once per factory from the Android resources, script metadata and device profile, then
     * shared by DisplayParameterValidator and JavascriptValidator.
     */
    private val javascriptContext = ScriptLinter(androidContext.resources, javascriptMetadata, deviceProfile)

    /**
     * The unchecked cast holds because each branch builds exactly the class given as key.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ConstraintValidator<*, *>?> getInstance(key: Class<T>): T {
        // Matching is by exact class equality, so a subclass of a listed validator is not matched
        // here and falls through to the default factory.
        return when {
            key == DisplayParameterValidator::class.java ->
                DisplayParameterValidator(uiProfile, javascriptContext)
            key == UiProfileValidator::class.java ->
                UiProfileValidator(fileLoader, warnings)
            key == SectionValidator::class.java ->
                SectionValidator()
            key == CalibrationValidator::class.java ->
                CalibrationValidator()
            key == MidActivationValidator::class.java ->
                MidActivationValidator(deviceProfile, uiProfile)
            key == MidReportTemplateValidator::class.java ->
                MidReportTemplateValidator(deviceProfile, uiProfile)
            key == MidReportContentDefinitionValidator::class.java ->
                MidReportContentDefinitionValidator(deviceProfile, uiProfile)
            key == DisplayParameterDescriptionValidator::class.java ->
                DisplayParameterDescriptionValidator(fileLoader, deviceProfile, warnings)
            key == ResetAndRestartConfigurationValidator::class.java ->
                ResetAndRestartConfigurationValidator(deviceProfile, uiProfile)
            key == ConfigurableWorkflowValidator::class.java ->
                ConfigurableWorkflowValidator(deviceProfile, uiProfile)
            key == JavascriptValidator::class.java ->
                JavascriptValidator(javascriptContext)
            key == SimpleCommissioningConfigurationValidator::class.java ->
                SimpleCommissioningConfigurationValidator(uiProfile, deviceProfile, fileLoader, warnings)
            key == PrJrQrCommissioningConfigurationValidator::class.java ->
                PrJrQrCommissioningConfigurationValidator(deviceProfile)
            key == PrJrQrCommissioningWorkflowConfigurationValidator::class.java ->
                PrJrQrCommissioningWorkflowConfigurationValidator(profileReferenceResolver)
            else -> defaultFactory.getInstance(key)
        } as T
    }

    /**
     * Validators built here hold nothing to free, and instances from defaultFactory are not handed
     * back to it either.
     */
    override fun releaseInstance(instance: ConstraintValidator<*, *>?) {
        // nothing to release
    }
}
