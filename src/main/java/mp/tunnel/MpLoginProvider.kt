package mp.tunnel

import app.connection.ConnectionSettings
import ch.ergon.android.util.AppLog
import app.config.DeviceConfiguration
import app.codes.CodeRegistry

/**
 * Class to get the login code, either the custom one from the settings or the default code.
 *
 * @param releaseCodeRegistry release code registry to be checked for the given configuration
 * @param settings            connector to be checked for a custom login code
 */
class MpLoginProvider(
    private val releaseCodeRegistry: CodeRegistry,
    private val settings: ConnectionSettings
) {
    /**
     * Returns the login token to unlock a device.
     *
     * @param configuration device configuration including Serial Number
     * @return login token to be transferred to the device
     */
    fun getMpLogin(configuration: DeviceConfiguration): MpLogin {
        releaseCodeRegistry.findReleaseCode(configuration)
        // A login set in settings.logger takes precedence. Otherwise NO_LOGIN is returned, never
        // DEFAULT_LOGIN.
        var mpLogin = settings.logger
        if (mpLogin != null) {
            log.debug("Using custom MP login")
        } else {
            log.debug("Using default MP login")
            mpLogin = MpLogin.NO_LOGIN
        }
        return mpLogin
    }

    companion object {
        private val log = AppLog.TagLogger(MpLoginProvider::class.java)
    }
}
