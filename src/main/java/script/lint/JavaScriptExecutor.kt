package script.lint

import ch.evvarix.nfcapp.model.ui.JavaScriptFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

/**
 * Runs a profile's JavaScript function body on Rhino. Its variables are its inputs; it returns its value, and a
 * function that sets device values assigns them to their property names.
 */
class JavaScriptExecutor {

    /** Runs [function] and returns its value as [resultType] (String, Boolean or BigDecimal), null if it has none */
    fun <T> execute(inputs: Map<String, Any?>, function: JavaScriptFunction, resultType: Class<T>): T? =
        run(inputs, function) { _, result -> toJava(result, resultType) }

    /** Runs [function] and returns all its variables afterwards, numbers as BigDecimal */
    fun executeForMap(inputs: Map<String, Any?>, function: JavaScriptFunction): Map<String, Any?> =
        run(inputs, function) { scope, _ ->
            scope.ids.filterIsInstance<String>().associateWith { toJava(scope.get(it, scope), Any::class.java) }
        }

    /**
     * Context.enter and Context.exit pair up on this thread; the finally exits even when the
     * script throws.
     */
    private fun <R> run(inputs: Map<String, Any?>, function: JavaScriptFunction, read: (Scriptable, Any?) -> R): R {
        val context = Context.enter()
        try {
            // Interpreted mode: Rhino cannot load generated JVM classes on Android.
            context.optimizationLevel = -1
            context.languageVersion = Context.VERSION_ES6
            // The safe standard objects leave out the Java package access (Packages, java), so a
            // profile script cannot reach Java classes.
            val scope = context.initSafeStandardObjects()
            // The inputs and the script's top-level assignments go into this object. With the
            // standard objects as its prototype it still finds built-ins. With no parent it is the
            // top scope, so executeForMap reads only its own ids.
            val variables = context.newObject(scope)
            variables.prototype = scope
            variables.parentScope = null
            inputs.forEach { (name, value) -> ScriptableObject.putProperty(variables, name, toJavaScript(value)) }
            val result = context.evaluateString(variables, "(function() {\n${function.code}\n})()", "profile function", 0, null)
            return read(variables, result)
        } catch (e: RhinoException) {
            // Script errors carry the code in their message.
            throw JavaScriptException("${e.message} in: ${function.code}", e)
        } finally {
            Context.exit()
        }
    }

    /**
     * Rhino numbers are doubles, so every Number goes in as a Double; any other object goes in as
     * its text.
     */
    private fun toJavaScript(value: Any?): Any? = when (value) {
        null, is String, is Boolean -> value
        is Number -> value.toDouble()
        else -> value.toString()
    }

    private fun <T> toJava(value: Any?, type: Class<T>): T? {
        // A number passes through its JavaScript text: 3.0 becomes "3" and then BigDecimal 3. NaN
        // and Infinity have no BigDecimal form and throw. Undefined, e.g. from a function without
        // return, counts as no value.
        val javaValue = when (value) {
            null, is Undefined -> return null
            is Number -> Context.toString(value).let { it.toBigDecimalOrNull() ?: throw JavaScriptException("expected a finite number, but the function returned '$it'") }
            is Boolean -> value
            is CharSequence -> value.toString()
            else -> Context.jsToJava(value, Any::class.java)
        }
        // Checked here so that a wrong type reports the returned value rather than failing in the
        // caller.
        if (!type.isInstance(javaValue)) {
            throw JavaScriptException("expected a ${type.simpleName}, but the function returned '$javaValue'")
        }
        return type.cast(javaValue)
    }
}
