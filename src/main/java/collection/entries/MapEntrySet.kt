package collection.entries

import kotlin.collections.AbstractMutableSet

/**
 * Set of map entries whose lookup and removal are delegated to [matchesEntry] and [removeEntry].
 */
abstract class MapEntrySet<E : Map.Entry<K, V>, K, V> : AbstractMutableSet<E> () {
  abstract fun matchesEntry(element: Map.Entry<K, V>): Boolean
  abstract fun removeEntry(element: Map.Entry<*, *>): Boolean

  /**
   * Final, so every membership check goes through matchesEntry and subclasses cannot bypass it.
   */
  final override fun contains(element: E): Boolean = matchesEntry(element)

  final override fun remove(element: E): Boolean = removeEntry(element)
}
