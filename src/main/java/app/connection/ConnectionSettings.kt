package app.connection

import mp.tunnel.MpLogin

/**
 * Only isFastMode, isDebugEnabled and logger must be implemented; retry, write verification and
 * persistent log default on, simulation and dry run off.
 */
interface ConnectionSettings {

    val isFastMode: Boolean

    /**
     * Whether failed operations are retried.
     */
    val isRetryEnabled: Boolean
        get() = true

    val isSimulation: Boolean
        get() = false

    /**
     * Read back values after writing them.
     */
    val isVerifyWrites: Boolean
        get() = true

    /**
     * Write to buffer, but do not commit. For production data, you should want to always leave dry run
     * disabled (the default).
     */
    val isDryRun: Boolean
        get() = false

    /**
     * Whether or not to print verbose log messages
     */
    val isDebugEnabled: Boolean

    /**
     * Whether or not to print verbose persistent log messages
     */
    val isPersistentLog: Boolean
        get() = true

    /**
     * Logger used by the connection.
     */
    val logger: MpLogin
}
