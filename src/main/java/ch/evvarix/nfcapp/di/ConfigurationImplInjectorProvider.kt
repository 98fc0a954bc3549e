package ch.evvarix.nfcapp.di

import app.injection.AppInjector

/** Implemented by the Application: gives configurations created outside the DI component their dependencies. */
interface ConfigurationImplInjectorProvider {
    fun injector(): AppInjector
}
