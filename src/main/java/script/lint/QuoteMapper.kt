/*
 * Wraps a line in single quotes without escaping its contents.
 */
package script.lint

object QuoteMapper : (String) -> String {
  override fun invoke(sourceLine: String): String {
    return "'${sourceLine}'"
  }
}
