package ch.evvarix.nfcapp.profile.validation

import javax.validation.Constraint
import kotlin.reflect.KClass

/**
 * Validation annotation for [ch.evvarix.nfcapp.model.ui.PrJrQrCommissioningConfiguration]s.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD, AnnotationTarget.ANNOTATION_CLASS)
@Constraint(validatedBy = [PrJrQrCommissioningConfigurationValidator::class])
annotation class ValidPrJrQrCommissioningConfiguration(
        val groups: Array<KClass<*>> = [],
        val message: String = "invalid prJrQrCommissioning configuration",
        val payload: Array<KClass<Any>> = []
)
