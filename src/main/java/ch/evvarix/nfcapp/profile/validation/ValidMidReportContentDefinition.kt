package ch.evvarix.nfcapp.profile.validation

import javax.validation.Constraint
import kotlin.reflect.KClass

/**
 * Validation annotation for [MIDReportContentDefinition]s.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD, AnnotationTarget.ANNOTATION_CLASS)
@Constraint(validatedBy = [MidReportContentDefinitionValidator::class])
annotation class ValidMidReportContentDefinition(
        val groups: Array<KClass<*>> = [],
        val message: String = "invalid mid report content definition configuration",
        val payload: Array<KClass<Any>> = []
)
