/*
 * An unchecked exception that always carries both a message and its underlying cause.
 */
package devicemodel

class ModelException(message: String, cause: Exception) : RuntimeException(message, cause)
