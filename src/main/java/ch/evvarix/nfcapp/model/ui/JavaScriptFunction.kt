package ch.evvarix.nfcapp.model.ui

import ch.evvarix.nfcapp.profile.DeviceProperty
import ch.evvarix.nfcapp.profile.validation.ValidJavascript
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.google.common.base.MoreObjects

@JsonDeserialize
@ValidJavascript
class JavaScriptFunction @JsonCreator constructor(javascriptCode: String) {

    companion object {
        private val KEYWORDS = listOf("var", "return", "if", "else")
    }

    /**
     * The code is parsed once, on first use, rather than when the object is built.
     */
    private val usedVariables: Lazy<Set<String>> = lazy { determineUsedVariables() }

    val code: String = javascriptCode

    /**
     * Parses the Javascript to find all used variables.
     */
    fun determineUsedVariables(): Set<String> {
        // Collecting into a set means a name used several times counts once.
        val usedVariables =
            DeviceProperty.namePattern.findAll(code).map { it.value }.toMutableSet()
        // The keywords also match the name pattern, so they must be removed or they would count as
        // variables.
        usedVariables.removeAll(KEYWORDS)
        return usedVariables
    }

    /**
     * Filters the known variables used by the function.
     */
    fun filterVariables(variables: Map<String, Any?>): Map<String, Any?> =
        usedVariables.value.filter { variables.containsKey(it) }.map { it to variables[it] }.toMap()

    /**
     * Filters the given list of variable names against the variables used in the function.
     */
    fun getSubsetOfVariablesUsedInFunction(variables: List<String>): Set<String> {
        // Each check scans the list, so the cost grows with both sizes.
        return usedVariables.value.filter { it in variables }.toSet()
    }

    /**
     * Indicates whether the function uses any of the given variables.
     */
    fun mayAccessVariables(variableNames: Iterable<String>) = variableNames.any { it in usedVariables.value }

    override fun toString() = MoreObjects.toStringHelper(this).add("code", code).toString()

}
