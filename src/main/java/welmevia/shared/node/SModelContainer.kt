/*
 * Base for container models, which always report not null, not a value, and a container; iterator
 * throws unless a subclass overrides it.
 */
package welmevia.shared.node

abstract class SModelContainer : SModel(), Iterable<SModel> {

    override fun isContainer() = true

    override fun isValue(): Boolean {
        return false
    }

    override val isNull: Boolean
        get() = false

    open fun size(): Int = size

    // Iteration is left to the concrete containers
    override fun iterator(): Iterator<SModel> {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }
}
