package app.injection

import app.config.ConfigurationImpl

/** Injects the application's objects that are not created by the DI component itself. */
interface AppInjector {
    fun inject(configuration: ConfigurationImpl)
}
