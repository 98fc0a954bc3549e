package ch.evvarix.nfcapp.profile.validation

import javax.validation.Constraint
import kotlin.reflect.KClass

/**
 * Validation annotation for [DisplayAppConfiguration]s.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD, AnnotationTarget.ANNOTATION_CLASS)
@Constraint(validatedBy = [DisplayAppConfigurationValidator::class])
annotation class ValidDisplayAppConfiguration(
        val groups: Array<KClass<*>> = [],
        val message: String = "invalid display app configuration",
        val payload: Array<KClass<Any>> = []
)
