/*
 * Marks a class or field whose JavaScript code is checked by JavascriptValidator, which is built
 * around the profile factory's shared ScriptLinter.
 */
package ch.evvarix.nfcapp.profile.validation

import javax.validation.Constraint
import kotlin.reflect.KClass

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD, AnnotationTarget.ANNOTATION_CLASS)
@Constraint(validatedBy = [JavascriptValidator::class])
annotation class ValidJavascript(
        val groups: Array<KClass<*>> = [],
        val message: String = "invalid javascript code",
        val payload: Array<KClass<Any>> = []
)
