/*
 * Base for item processors; shutdown does nothing unless overridden.
 */
package welmevia.shared.concurrent

abstract class Worker<in T> {

    abstract fun doWork(item: T)

    open fun shutdown() {
    }
}
