/*
 * Turns a name into a JavaScript object entry with value true.
 */
package script.lint

object TrueSuffixMapper : (String) -> String {
  override fun invoke(name: String): String {
    return "$name: true"
  }
}
