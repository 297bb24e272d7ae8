/*
 * Builder helpers: mapOf fills a new map from key-value pairs, and mapItems builds a list holding
 * one map per item.
 */
package welmevia.shared.node

import welmevia.shared.transform.TransformException

/**
 * DSL functions to aid in creating node structures
 */

@Suppress("UNCHECKED_CAST", "NOTHING_TO_INLINE")
@Throws(TransformException::class)
inline fun <V> SNodeBuilder.mapOf(vararg pairs: Pair<String, V>): SNodeMap =
    newMap().apply { pairs.forEach { (k, v) -> set(k, v) } }

inline fun <T> SNodeBuilder.mapItems(items: Iterable<T>, fn: SNodeMap.(item: T) -> Unit): SNodeList =
    this.newList().apply {
        // A new map is appended for each item, in order, before fn fills it.
        items.forEach { fn(addMap(), it) }
    }
