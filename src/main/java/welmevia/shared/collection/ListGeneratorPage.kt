package welmevia.shared.collection

import java.util.Collections

abstract class ListGeneratorPage<T>: Page<T> {

    override var list: List<T> = Collections.emptyList()
        private set
    /**
     * An empty batch ends paging and stays as list.
     */
    override fun moveNext(): Boolean {
        list = nextList()
        return !list.isEmpty()
    }

    abstract fun nextList(): List<T>
    /**
     * Always 1 here.
     */
    override val hitCount: Int
        get() = 1
}
