package ch.evvarix.nfcapp.profile.validation

import javax.validation.Constraint
import kotlin.reflect.KClass

/**
 * Validation annotation for [ch.evvarix.nfcapp.model.ui.PrJrQrCommissioningWorkflowConfiguration]s.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD, AnnotationTarget.ANNOTATION_CLASS)
@Constraint(validatedBy = [PrJrQrCommissioningWorkflowConfigurationValidator::class])
annotation class ValidPrJrQrCommissioningWorkflowConfiguration(
        val groups: Array<KClass<*>> = [],
        val message: String = "invalid prJrQrCommissioning workflow configuration",
        val payload: Array<KClass<Any>> = []
)
