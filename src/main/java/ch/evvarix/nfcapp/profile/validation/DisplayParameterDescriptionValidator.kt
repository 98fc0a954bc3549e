/*
 * Checks that a display parameter description's image, when one is named, can be found through the
 * profile file loader relative to the device profile's source. isValid stores the Bean Validation
 * context and a valid flag in fields so that addViolation can record messages. Both are reset at
 * the start of each call, so calls on one instance must not overlap.
 */
package ch.evvarix.nfcapp.profile.validation

import ch.evvarix.nfcapp.model.ui.DisplayParameterDescription
import ch.evvarix.nfcapp.profile.DeviceProfile
import ch.evvarix.nfcapp.profile.ProfileFileLoader
import ch.evvarix.nfcapp.profile.ProfileWarning

import javax.validation.ConstraintValidator
import javax.validation.ConstraintValidatorContext

class DisplayParameterDescriptionValidator(
    private val fileLoader: ProfileFileLoader,
    private val deviceProfile: DeviceProfile,
    private val warnings: MutableList<ProfileWarning>
) :
    ConstraintValidator<ValidDisplayParameterDescription?, DisplayParameterDescription> {
    private lateinit var context: ConstraintValidatorContext
    private var valid = true

    override fun initialize(constraintAnnotation: ValidDisplayParameterDescription?) {}

    override fun isValid(
        value: DisplayParameterDescription,
        context: ConstraintValidatorContext
    ): Boolean {
        this.context = context
        valid = true

        // An empty image name means there is no image, so nothing is looked up.
        if (!value.image.isEmpty()) {
            if (!fileLoader.exists(value.image, deviceProfile.source, ProfileFileLoader.LoadMode.LENIENT, warnings)) {
                addViolation("image '${value.image}' is missing")
            }
        }

        return valid
    }

    private fun addViolation(formatString: String, vararg args: Any) {
        valid = false
        context.buildConstraintViolationWithTemplate(String.format(formatString, *args))
            .addConstraintViolation()
    }
}
