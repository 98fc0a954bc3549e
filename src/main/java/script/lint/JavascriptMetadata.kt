package script.lint

/**
 * What profile scripts may use besides device properties: the variables the app predefines.
 */
class JavascriptMetadata(private val variableNames: List<String> = JavaScriptVariable.values().map { it.propertyName }) {

    fun predefinedVariableNames(): Iterable<String> = variableNames
}
