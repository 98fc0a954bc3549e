package ch.evvarix.nfcapp.profile.validation

import javax.validation.Constraint
import kotlin.reflect.KClass

/**
 * Validation annotation for [SimpleCommissioningConfiguration]s.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD, AnnotationTarget.ANNOTATION_CLASS)
@Constraint(validatedBy = [SimpleCommissioningConfigurationValidator::class])
annotation class ValidSimpleCommissioningConfiguration(
        val groups: Array<KClass<*>> = [],
        val message: String = "invalid simple commissioning configuration",
        val payload: Array<KClass<Any>> = []
)
