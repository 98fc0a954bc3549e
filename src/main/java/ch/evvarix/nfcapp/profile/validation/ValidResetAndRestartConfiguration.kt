package ch.evvarix.nfcapp.profile.validation

import javax.validation.Constraint
import kotlin.reflect.KClass

/**
 * Declarative validation for ResetAndRestart.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD, AnnotationTarget.ANNOTATION_CLASS)
@Constraint(validatedBy = [ResetAndRestartConfigurationValidator::class])
annotation class ValidResetAndRestartConfiguration(
        val groups: Array<KClass<*>> = [],
        val message: String = "invalid reset and restart configuration",
        val payload: Array<KClass<Any>> = []
)
