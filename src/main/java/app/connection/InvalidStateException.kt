/*
 * An unchecked exception that carries only a message.
 */
package app.connection

class InvalidStateException(message: String) : RuntimeException(message)
