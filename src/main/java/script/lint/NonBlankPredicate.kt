/*
 * Predicate that keeps only lines containing some non-whitespace character.
 */
package script.lint

object NonBlankPredicate : (String) -> Boolean {
  override fun invoke(line: String): Boolean = line.isNotBlank()
}
