package ch.evvarix.nfcapp.profile.validation

import javax.validation.Constraint
import kotlin.reflect.KClass

/**
 * Validation annotation for [MIDSafetyActivation]s.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD, AnnotationTarget.ANNOTATION_CLASS)
@Constraint(validatedBy = [MidActivationValidator::class])
annotation class ValidMidActivation(
        val groups: Array<KClass<*>> = [],
        val message: String = "invalid mid activation configuration",
        val payload: Array<KClass<Any>> = []
)
