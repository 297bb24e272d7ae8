/*
 * Holds a keyed hierarchy where each node has one optional element and a hash map of children by
 * key; subclasses create nodes through _newChild. Path walks started on the root treat the first
 * key as the root's own slot, so lookups, get-or-create and add all expect the full ancestry.
 * Searches and flattening go parent first, then children in hash map order.
 */
package welmevia.shared.collection

import welmevia.shared.util.StringUtil
import java.util.LinkedList

abstract class Tree<K, E, T : Tree<K, E, T>>(
        val parent: T?,
        val key: K,
){

    val children = hashMapOf<K, T>()
    open var element: E? = null

    /**
     * Taken from the parent at construction, so every node made under one root shares that root.
     */
    val root: T = (parent?.root ?: this) as T
    /**
     * The root is 0, its children 1, and so on.
     */
    val depth: Int = (parent?.depth?:-1)+1
    val isRoot
        get() = (parent == null)

    override fun toString() = toStringDebug(0)
    fun toStringDebug(indent: Int): String{
        return StringBuilder().apply {
            append(StringUtil.repeat(" ", indent))
            append(key)
            append(" -> ")
            append(element)
            append("\n")
            append(children.values.map { it.toStringDebug(indent+1) }.joinToString(""))
        }.toString()
    }

    fun toFlatList() = _toFlatList(LinkedList<T>())
    fun _toFlatList(list: MutableList<T>): List<T>{
        list.add(this as T)
        for(it in children.values) it._toFlatList(list)
        return list
    }
    val ancestry: List<K>
        get() = (parent?.ancestry?.plus(key))?: listOf(key)
    /**
     * Example: ancestry ["/", "a"] joins to "//a", and the leading double slash collapses to "/a".
     */
    fun toPath() = ancestry.joinToString("/").replace(Regex("^//"), "/");

    abstract fun _newChild(key: K): T
    fun newChild(key: K): T{
        // The child is stored under its own key, not the argument, and replaces any child already
        // under that key.
        return _newChild(key).also { children[it.key] = it }
    }

    fun existsSkipThis(fn: (E?)->Boolean) = findFirstTreeSkipThis(fn) != null
    fun findFirstTreeSkipThis(fn: (E?)->Boolean): T? {
        for (it in children.values) {
            val found = it.findFirstTree(fn)
            if(found != null) return found
        }
        return null
    }

    fun exists(fn: (E?)->Boolean) = findFirstTree(fn) != null
    fun findFirstTree(fn: (E?)->Boolean): T? {
        if(fn(element)) return this as T
        for (it in children.values) {
            val found = it.findFirstTree(fn)
            if(found != null) return found
        }
        return null
    }

    fun findClosestTree(path: Iterable<K>) = _findClosestTree(path.iterator())
    protected fun _findClosestTree(path: Iterator<K>): T {
        // On the root, the first path key stands for the root itself and is skipped without
        // comparison; an empty path then throws NoSuchElementException.
        if(this.isRoot) path.next()
        if(!path.hasNext()) return this as T

        // A missing child ends the walk, so the deepest existing node on the path is returned.
        val childTree = children[path.next()]?._findClosestTree(path)
        if(childTree != null) return childTree

        return this as T
    }

    fun getTreeOrNull(path: Iterable<K>) = _getTreeOrNull(path.iterator())
    protected fun _getTreeOrNull(path: Iterator<K>): T? {
        if(this.isRoot) path.next()
        if (!path.hasNext()) return this as T

        // Unlike _findClosestTree, a missing key at any level yields null.
        val childTree = children[path.next()]?._getTreeOrNull(path)
        if(childTree != null) return childTree

        return null
    }

    fun getOrMakeTree(path: Iterable<K>) = _getOrMakeTree(path.iterator())
    protected fun _getOrMakeTree(path: Iterator<K>): T {
        if(this.isRoot) path.next()
        if(!path.hasNext()) return this as T

        val nextKey = path.next()
        // Missing nodes are made one level at a time, e.g. [root, a, b] on an empty root creates
        // a, then b under it.
        return (children[nextKey] ?: this.newChild(nextKey))._getOrMakeTree(path)

    }

    fun add(path: Iterable<K>, element: E) = _add(path.iterator(), element)
    protected fun _add(path: Iterator<K>, element: E): E? {
        val tree = _getOrMakeTree(path)

        // Returns the replaced element, or null if the node was new or empty.
        val old = tree.element
        tree.element = element
        return old
    }

}
