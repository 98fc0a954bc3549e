package u2

/** The outcome of validating a named value of [source], with the hint [text] to show. */
class Validation(val source: Any, val name: String, val text: String?, val isSticky: Boolean) {
    companion object {
        @JvmStatic
        fun createOk(source: Any, name: String, text: String?) = Validation(source, name, text, false)

        @JvmStatic
        fun createOkWithStickyText(source: Any, name: String, text: String?) = Validation(source, name, text, true)
    }
}
