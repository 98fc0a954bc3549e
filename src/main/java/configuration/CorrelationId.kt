package configuration

import java.util.UUID

/** Identifies the operations that belong to one configuration. */
data class CorrelationId(val value: String = UUID.randomUUID().toString())
