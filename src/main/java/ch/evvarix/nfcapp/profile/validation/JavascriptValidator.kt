/*
 * Rejects a JavaScript function whose lint result is non-null, reporting the linter's text as the
 * only violation after disabling the default message. A null result means the script passed, and
 * isValid returns true.
 */
package ch.evvarix.nfcapp.profile.validation

import ch.evvarix.nfcapp.model.ui.JavaScriptFunction

import javax.validation.ConstraintValidator
import javax.validation.ConstraintValidatorContext

import script.lint.ScriptLinter

class JavascriptValidator(private val syntaxChecker: ScriptLinter) :
    ConstraintValidator<ValidJavascript, JavaScriptFunction> {
    override fun initialize(constraintAnnotation: ValidJavascript) {}

    override fun isValid(
        javascriptFunction: JavaScriptFunction,
        context: ConstraintValidatorContext
    ): Boolean {
        context.disableDefaultConstraintViolation()

        val errorMessage = syntaxChecker.lint(javascriptFunction)
        if (errorMessage != null) {
            // The linter output starts on a new line after the fixed prefix.
            context.buildConstraintViolationWithTemplate("JavaScript syntax error(s):\n$errorMessage")
                .addConstraintViolation()
            return false
        }

        return true
    }
}
