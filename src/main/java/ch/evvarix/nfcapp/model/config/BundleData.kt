package ch.evvarix.nfcapp.model.config

import android.content.Context
import android.os.Bundle
import devicemodel.ModelException

/**
 * Base class for "serialisable" data objects (small amounts of data).
 *
 * Subclasses implement readFromBundle() and writeToBundle() and need a default empty constructor.
 */
abstract class BundleData<E : BundleData<E>> {

    /**
     * Writes this object into a new bundle, together with its class name.
     */
    fun toBundle() = Bundle().also {
        // createFromBundle reads this key to pick the class to instantiate, so writeToBundle must
        // not overwrite it.
        it.putString("BundleData.ClassName", javaClass.name)
        writeToBundle(it)
    }

    override fun toString(): String = "${javaClass.simpleName}:${toBundle()}"

    /**
     * Round trip through a bundle, so any field not written by writeToBundle is lost in the copy.
     */
    fun copy(): E =
        createFromBundle(toBundle(), injectionContext)

    protected abstract fun injectDependencies(contextForInjection: Context?)
    protected abstract fun readFromBundle(bundle: Bundle)

    protected abstract fun writeToBundle(bundle: Bundle)

    /** @return the context that may be used for dependency injection */
    protected abstract val injectionContext: Context?

    companion object {

        // Bundle(it) copies the entries into a new bundle. A null input gives null.
        @JvmStatic
        protected fun copyBundle(bundle: Bundle?): Bundle? =
            bundle?.let { Bundle(it) }

        private fun <T : BundleData<*>> getBundleType(bundle: Bundle) =
            bundle.getString("BundleData.ClassName")
                ?.run {
                    try {
                        // A missing key or an unknown class name ends in IllegalArgumentException
                        // before any instance is made.
                        Class.forName(this) as Class<T>
                    } catch (ex: ClassCastException) {
                        throw IllegalArgumentException("Bundle has wrong type (not BundleData): $this", ex)
                    } catch (ex: ClassNotFoundException) {
                        throw IllegalArgumentException("Bundle has unknown type: $this", ex)
                    }
                }
                ?: throw IllegalArgumentException("Bundle[BundleData.ClassName] must define a bundle type")

        /**
         * Retrieve a state object from a Bundle, provided that the bundle was created using toBundle()
         */
        fun <T : BundleData<*>> createFromBundle(bundle: Bundle, contextForInjection: Context?): T =
            getBundleType<T>(bundle).run {
                try {
                    // Needs a no-argument constructor. Dependencies are injected before
                    // readFromBundle so that reading can use them. Any failure here is rethrown as
                    // ModelException.
                    getDeclaredConstructor().newInstance() // invoke default empty constructor
                        .apply {
                            injectDependencies(contextForInjection)
                            readFromBundle(bundle)
                        }
                } catch (e: Exception) {
                    throw ModelException("Could not create BundleData object of type ${simpleName}", e)
                }
            }

        // A null bundle gives null instead of throwing.
        fun <T : BundleData<*>> createFromBundleOrNull(bundle: Bundle?, contextForInjection: Context?): T? =
            bundle?.let { createFromBundle(it, contextForInjection) }
    }
}
