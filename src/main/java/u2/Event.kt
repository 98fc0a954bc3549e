package u2

/** A change of a named value of [source]. */
class Event<T>(val source: Any, val name: String, val value: T) {
    companion object {
        @JvmStatic
        fun <T> create(source: Any, name: String, value: T) = Event(source, name, value)

        @JvmStatic
        fun createBoolean(source: Any, name: String, value: Boolean) = Event(source, name, value)
    }
}
