/*
 * Carries whether cloud event logging is on, plus an optional context, with value equality over
 * both fields and two shared presets that have no context.
 */
package app.connection

class CloudEventLoggingSettings(
        val enabled: Boolean,
        val context: CloudEventContext? = null) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CloudEventLoggingSettings) return false

        if (enabled != other.enabled) return false
        if (context != other.context) return false

        return true
    }

    /**
     * Combines the two fields as 31 * enabled-hash + context-hash, with a null context counting as
     * 0, so equal settings always hash equally.
     */
    override fun hashCode(): Int {
        var result = enabled.hashCode()
        result = 31 * result + (context?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CloudEventLoggingSettings(enabled=$enabled, context=$context)"
    }


    interface CloudEventContext

    companion object {

        @JvmStatic
        val DISABLED = CloudEventLoggingSettings(false, null)

        @JvmStatic
        val ENABLED = CloudEventLoggingSettings(true, null)
    }


}
