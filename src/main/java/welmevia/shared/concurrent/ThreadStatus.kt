/*
 * Tracks stop conditions kept in the list held by local. A caller registers a Ref<Boolean> and
 * gets back a Closable that unregisters it, and isStopping polls every ref that is still
 * registered.
 */
package welmevia.shared.concurrent

import welmevia.shared.collection.LinkedNode
import welmevia.shared.collection.Ref
import welmevia.shared.collection.extensions.cache
import welmevia.shared.kotlin.extensions.threadLocal
import welmevia.shared.util.Closable
import welmevia.shared.util.TimeDelta

object ThreadStatus {

    @JvmStatic
    private val local = threadLocal { LinkedNode.empty<Ref<Boolean>>() }

    @JvmStatic
    fun addStopCheck(isStoppingRef: Ref<Boolean>): Closable {
        val item = local.get().add(isStoppingRef)
        // Closing this removes the entry that add returned, so the check stops counting.
        return Closable { item.remove() }
    }

    @JvmStatic
    fun addStopCheckCached(timeout: TimeDelta, isStoppingRef: Ref<Boolean>): Closable {
        // Registers isStoppingRef.cache(timeout) in place of the raw ref.
        return addStopCheck(isStoppingRef.cache(timeout))
    }

    @JvmStatic
    fun isStopping(): Boolean {
        // Reports true once any registered ref yields true.
        return local.get().firstOrNull { it.get() } != null
    }
}
