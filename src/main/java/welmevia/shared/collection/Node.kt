package welmevia.shared.collection

import welmevia.shared.predicate.Predicate

/**
 * A linked-list of values
 */
class Node(var key: String?, var data: Any?) : Iterable<Node> {
    var next: Node? = null

    /**
     * Walks the whole chain from this node on every read, so each append costs one pass over the
     * list.
     */
    private val last: Node
        get() = first { it.next == null }

    /**
     * Only data and next are checked; a node with a key but null data and no next still counts as
     * empty.
     */
    val isEmpty: Boolean
        get() = data == null && next == null

    fun hasNext(): Boolean = next != null

    /**
     * Return node that matches predicate or self or next in iteration
     */
    infix fun firstMatch(predicate: Predicate<Node>): Node? {
        if (predicate.matches(this))
            return this

        return this.next?.firstMatch(predicate)
    }

    /**
     * Return data by this type
     */
    infix fun <T> firstByType(type: Class<T>): T? {
        // Iteration starts at this node, so nodes before it are not searched; no match gives null.
        return this.find {
            type.isInstance(it.data)
        }?.data as T
    }

    /**
     * Return data for key by this type
     */
    fun <T> firstByType(key: String, type: Class<T>): T? {
        return this.find { it.key == key && type.isInstance(it.data) }?.data as T
    }

    /**
     * Return data for key by this type
     */
    operator fun <T> get(key: String, type: Class<T>): T? = firstByType(key, type)

    /**
     * Return data by this type
     */
    operator fun <T> get(type: Class<T>): T? = firstByType(type)

    operator fun set(key: String, data: Any): Node = add(key, data)

    /**
     * Add a new node to the list
     */
    fun add(key: String?, data: Any): Node {
        // An empty head is filled in place rather than appended to, so a node from newEmpty
        // becomes the first element.
        if (this.data == null) {
            this.key = key
            this.data = data
        }
        else {
            val last = this.last
            last.next = Node(key, data)
        }
        // Always returns the node add was called on, not the new node, so calls can be chained.
        return this
    }

    /**
     * Add a new node to the list
     */
    fun add(data: Any) = add(null, data)

    /**
     * Return an iterator for the linked list
     */
    override fun iterator(): Iterator<Node> {
        return object : Iterator<Node> {
            var next: Node? = this@Node

            override fun next(): Node {
                val current = next
                if (current == null)
                    throw IndexOutOfBoundsException()
                // The cursor is moved before returning, so hasNext sees the following node.
                this.next = current.next
                return current
            }

            override fun hasNext(): Boolean {
                return next != null
            }
        }

    }

    override fun toString(): String {
        val b = StringBuilder("[")

        for (node in this) {
            // Nodes without data are left out of the output, keys included.
            if(node.data != null) {
                if(node.key != null)
                    b.append("${node.key}:")

                b.append(node.data)

                if(node.next != null)
                    b.append(",")
            }

        }
        return b.append("]").toString()
    }

    companion object {
        @JvmStatic
        fun newEmpty(): Node {
            // Null data lets the first add fill this node instead of linking a new one.
            return Node(null, null)
        }
    }

}
