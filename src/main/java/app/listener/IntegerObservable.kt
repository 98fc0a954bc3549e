package app.listener

import androidx.core.util.Consumer as ValueListener

/**
 * Base for all classes that can deliver [Int] changes
 */
interface IntegerObservable {
    /**
     * Adds a [ValueListener] for [Int] changes
     */
    fun addIntegerListener(listener: ValueListener<Int>)

    /**
     * Removes a [ValueListener] for [Int] changes
     */
    fun removeIntegerListener(listener: ValueListener<Int>)
}
