package ch.evvarix.nfcapp.profile.validation

import javax.validation.Constraint
import kotlin.reflect.KClass

/**
 * Validation annotation for [DisplayParameterInfo]s.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD, AnnotationTarget.ANNOTATION_CLASS)
@Constraint(validatedBy = [DisplayParameterDescriptionValidator::class])
annotation class ValidDisplayParameterDescription(
        val groups: Array<KClass<*>> = [],
        val message: String = "invalid display parameter information configuration",
        val payload: Array<KClass<Any>> = []
)
