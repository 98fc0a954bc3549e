/*
 * Runs JSHint inside Rhino over a JavaScript function and returns its report, or null when no
 * messages arise. The code's lines and the used variable names are spliced into a script template,
 * which runs in a scope lazily preloaded with JSHint, and the messages are then read back from
 * that scope.
 */
package script.lint

import android.content.res.Resources
import ch.evvarix.nfcapp.model.ui.JavaScriptFunction
import ch.evvarix.nfcapp.profile.DeviceProfile
import ch.evvarix.nfcapp.profile.DeviceProperty
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject

class ScriptLinter(private val androidResources: Resources, private val javascriptMetadata: JavascriptMetadata, deviceProfile: DeviceProfile) {

  private val allProperties = deviceProfile.properties

  /**
   * Entered on whichever thread first reads it.
   */
  private val rhinoContext: Context by lazy(RhinoContextFactory)

  // Standard objects with JSHint loaded from the app assets
  private val scope: ScriptableObject by lazy {
    val newScope = rhinoContext.initSafeStandardObjects()
    androidResources.assets.open("jshint-rhino.js").bufferedReader().use {
      rhinoContext.evaluateReader(newScope, it, "jshint-rhino.js", 1, null)
    }
    return@lazy newScope
  }

  fun lint(javaScriptFunction: JavaScriptFunction, accessibleProperties: Collection<DeviceProperty> = allProperties): String? {

    // Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
    // again; e.g. it's becomes 'it\'s' as one array element.
    val source = javaScriptFunction.code.split("\n").map { it.replace("\\", "\\\\").replace("'", "\\'") }.joinToString(",\n  ", transform = QuoteMapper)
    // Only the accessible properties and predefined names that the function actually uses are
    // declared, each as name: true, so undef does not flag them.
    val predefined = javaScriptFunction
        .getSubsetOfVariablesUsedInFunction(accessibleProperties.map { it.propertyName }.plus(javascriptMetadata.predefinedVariableNames()))
        .joinToString(",\n  ", transform = TrueSuffixMapper)

    // The shared scope keeps the previous run's globals, which these var declarations overwrite.
    rhinoContext.evaluateString(scope,
        lintTemplate
            .replace("//SOURCE//", source)
            .replace("//PREDEFINED//", predefined) , "input", 1, null)

    // Blank lines are dropped and each repeated message is kept once.
    val errors = scope.get("errorMessages")?.toString().orEmpty().lineSequence().filter(NonBlankPredicate).distinct()

    return errors.joinToString(System.lineSeparator()).takeIf { it.isNotBlank() }
  }

  companion object {
    private val lintTemplate = """
var source = [ 
  //SOURCE// 
];
var options = {
  undef: true, // This option prohibits the use of explicitly undeclared variables.
  unused: true, // This option warns when you define and never use your variables.
  asi: true, // This option suppresses warnings about missing semicolons
  moz: true // This options tells JSHint that your code uses Mozilla JavaScript extensions.
};
var predefined = { 
  //PREDEFINED// 
};

var errorMessages = "";
JSHINT(source, options, predefined);
JSHINT.errors.forEach(error => errorMessages += 
  "Line " + error.line + " ('" + error.evidence + "'): " + error.reason + "\n"
)""".trimIndent()
  }
}
