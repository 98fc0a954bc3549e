package app.settings

import app.connection.ConnectionSettings
import mp.tunnel.MpLogin

/** The connection settings of the display, from its preferences: verbose logging in developer mode. */
class SettingsStore(private val preferences: PreferenceStore) : ConnectionSettings {

    override val isFastMode: Boolean
        get() = false

    override val isDebugEnabled: Boolean
        get() = preferences.isDeveloperModeEnabled

    override val logger: MpLogin
        get() = MpLogin.NO_LOGIN
}
