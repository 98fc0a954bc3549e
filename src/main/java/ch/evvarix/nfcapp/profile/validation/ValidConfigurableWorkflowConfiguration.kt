/*
 * Declares the Bean Validation constraint annotation checked by ConfigurableWorkflowValidator,
 * with the groups, message and payload members that a constraint needs.
 */
package ch.evvarix.nfcapp.profile.validation

import javax.validation.Constraint
import kotlin.reflect.KClass

/**
 * Runtime retention lets the validation provider find this annotation by reflection.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD, AnnotationTarget.ANNOTATION_CLASS)
@Constraint(validatedBy = arrayOf(ConfigurableWorkflowValidator::class))
annotation class ValidConfigurableWorkflowConfiguration (
        val groups: Array<KClass<*>> = arrayOf(),
        val message: String = "invalid configurableWorkflow configuration",
        val payload: Array<KClass<Any>> = arrayOf()
)
