/*
 * Starts the application. It builds the DI component, injects itself, then installs the error
 * handler and applies the logging setting. The component also serves as the AppInjector, and the
 * dispatching injector serves the Android classes that inject themselves.
 */
package ch.evvarix.display.application

import android.app.Application
import app.errors.DefaultErrorHandler
import app.injection.AppInjector
import app.settings.AppHelper
import app.settings.PreferenceStore
import ch.evvarix.display.di.component.DisplayApplicationComponent
import ch.evvarix.display.di.component.DisplayComponents
import ch.evvarix.nfcapp.di.ConfigurationImplInjectorProvider
import ch.evvarix.nfcapp.profile.DeviceProfileFactory
import common.ContextHolder
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import javax.inject.Inject

class DisplayApplication : Application(), HasAndroidInjector, ConfigurationImplInjectorProvider {

    @Inject
    lateinit var dispatchingInjector: DispatchingAndroidInjector<Any>

    @Inject
    lateinit var errorHandler: DefaultErrorHandler

    @Inject
    lateinit var deviceProfileFactory: DeviceProfileFactory

    @Inject
    lateinit var preferences: PreferenceStore

    @Inject
    lateinit var appHelper: AppHelper

    lateinit var component: DisplayApplicationComponent
        private set

    override fun onCreate() {
        super.onCreate()
        // The context goes to ContextHolder first, before anything is built or injected.
        ContextHolder.setContext(this)
        component = DisplayComponents.builder().application(this).build()
        component.inject(this)
        // This comes only after inject, because errorHandler and appHelper are lateinit and throw
        // if read before injection sets them.
        errorHandler.install()
        appHelper.applyLogging()
    }

    override fun androidInjector(): AndroidInjector<Any> = dispatchingInjector

    override fun injector(): AppInjector = component
}
