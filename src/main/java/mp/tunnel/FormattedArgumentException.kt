/*
 * Builds an IllegalArgumentException whose message is a format string filled with the given
 * arguments.
 */
package mp.tunnel

/**
 * A null formatString fails with NullPointerException before the message is built.
 */
class FormattedArgumentException(formatString: String?, vararg args: Any?) : IllegalArgumentException(String.format(formatString!!, *args))
