/*
 * A linked list with back links, where a Head node starts the list and each Item holds one value
 * and points to the node before it. add appends at the tail by recursing along next, size counts
 * from the head, and the iterator walks next links from the node it was created on.
 */
package welmevia.shared.collection

sealed class LinkedNode<T>(): MutableIterable<T>{

    companion object {

        @JvmStatic fun <T> empty(): LinkedNode<T> = Head<T>()
    }

    class Head<T>(): LinkedNode<T>(){
        override val isEmpty: Boolean get() = next == null
        override var next: LinkedNode<T>? = null
        override val size: Int
            get() {
                var s : LinkedNode<T>? = this
                var i = 0
                while (s?.next != null) {
                    i++
                    s = s.next
                }
                return i
            }
    }

    class Item<T>internal constructor(var prev: LinkedNode<T>, val item: T): LinkedNode<T>(){
        override val isEmpty: Boolean get() = false
        override var next: LinkedNode<T>? = null
        fun remove() {
            prev.next = next
            (next as? Item<T>)?.prev = prev
            // A detached item gets a fresh empty Head, so its size becomes 0. Its next link stays
            // set, so an iterator positioned on it can still move on.
            prev = Head()
        }

        override val size: Int
            get() {
                val c = prev
                // This walks prev links back to the head, so every attached item reports the size
                // of the whole list.
                return (c as? Head<T>)?.size ?: prev.size
            }
    }

    abstract val isEmpty: Boolean
    abstract var next: LinkedNode<T>?
    abstract val size: Int

    fun add(item: T): Item<T> {
        return next?.add(item) ?: Item<T>(this, item).also{
            next = it
        }
    }

    override fun iterator(): MutableIterator<T> {
        return object : MutableIterator<T> {
            
            var at: LinkedNode<T>? = this@LinkedNode

            override fun hasNext(): Boolean = at?.next != null

            override fun next(): T {
                at = at?.next
                return (at as? Item)?.item ?: throw IndexOutOfBoundsException()
            }

            override fun remove() {
                (at as? Item)?.remove() ?: throw IndexOutOfBoundsException()
            }
        }
    }
}
