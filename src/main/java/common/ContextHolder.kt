package common

import android.content.Context

/**
 * Holds the application context for objects created without one, such as the SAF appenders that Joran builds
 * through their no-argument constructors. Set early, in the Application's onCreate.
 */
object ContextHolder {
    private var context: Context? = null

    @JvmStatic
    fun setContext(context: Context) {
        this.context = context.applicationContext
    }

    @JvmStatic
    fun getContext(): Context = context ?: throw IllegalStateException("ContextHolder.setContext() was not called")
}
