package ch.evvarix.nfcapp.profile.validation

import javax.validation.Constraint
import kotlin.reflect.KClass

/**
 * Validation annotation for [MIDReportTemplate]s.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD, AnnotationTarget.ANNOTATION_CLASS)
@Constraint(validatedBy = [MidReportTemplateValidator::class])
annotation class ValidMidReportTemplate(
        val groups: Array<KClass<*>> = [],
        val message: String = "invalid mid report template configuration",
        val payload: Array<KClass<Any>> = []
)
