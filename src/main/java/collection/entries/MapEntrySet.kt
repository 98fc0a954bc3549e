package collection.entries

import s3.h_2

/**
 * Set of map entries whose lookup and removal are delegated to [matchesEntry] and [removeEntry].
 */
abstract class MapEntrySet<E : Map.Entry<K, V>, K, V> : h_2<E> () {
  abstract fun matchesEntry(element: Map.Entry<K, V>): Boolean
  abstract fun removeEntry(element: Map.Entry<*, *>): Boolean

  final override fun contains(element: E): Boolean = matchesEntry(element)

  final override fun remove(element: E): Boolean = removeEntry(element)
}
