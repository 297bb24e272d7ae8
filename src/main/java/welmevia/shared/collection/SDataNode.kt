/*
 * Wraps any value (a map, a list, a scalar or null) as a tree node that records the keys and
 * positions used to reach it. Navigating with get, first and list wraps the child value in a new
 * node that shares the converter and extends the path. Because a child keeps a reference to its
 * parent's value, in-place changes to a child's map or list show in the parent, but a child whose
 * data is replaced must be written back, as setByPath does. Setting a key on a scalar turns it
 * into a sorted map that keeps the scalar under BASE_KEY, and raw and isValue read it back.
 */
package welmevia.shared.collection

import welmevia.shared.collection.extensions.headTail
import welmevia.shared.string.extensions.splitSimple
import java.util.LinkedList
import java.util.TreeMap


private val defaultConverter = TypeConverter.SIMPLE

/**
 * Only require reads path, to name the missing location; converter is handed to every child
 * wrapped from this node.
 */
class SDataNode private constructor(var data: Any?, var converter: TypeConverter, val path: List<Location> = kotlin.collections.listOf()) : DataNode {

    /**
     * Pos prints as [n] and Key as the bare key, so getString joins a path as items.[0].name.
     */
    sealed class Location {
        class Pos(val value: Int) : Location() {
            override fun toString(): String {
                return "[$value]"
            }
        }

        class Key(val value: String) : Location() {
            override fun toString(): String {
                return value
            }
        }
    }

    /**
     * The child gets a new path list with location appended, so the parent's path stays unchanged.
     */
    private fun wrapInNode(value: Any?, location: Location): SDataNode {
        return SDataNode(value, converter, path + location)
    }

    override fun toString(): String {
        return toString(0)
    }

    /**
     * Recurses through entries and list, adding one space of indent per level; scalars use
     * toString, so a null node prints as null.
     */
    fun toString(depth: Int): String = when (data) {
        is Map<*, *> -> "{\n" + entries().joinToString("\n") { (k, v) ->
            " ".repeat(depth + 1) + "$k:" + (v as SDataNode).toString(depth + 1)
        } + "\n" + " ".repeat(depth) +"}\n"
        is List<*> -> "[\n" + list().joinToString("\n") {
            " ".repeat(depth + 1) + (it as SDataNode).toString(depth + 1) }+ "\n" + " ".repeat(depth) +"]\n"
        else -> data.toString()
    }

    /**
     * Mutates and returns this node; children wrapped earlier keep their old converter.
     */
    fun withConverter(converter: TypeConverter): SDataNode {
        this.converter = converter
        return this
    }

    /**
     * On a scalar or null this returns the node itself; an empty list or map throws
     * NoSuchElementException from first().
     */
    override fun first(): DataNode {
        val mdata = data
        return when (mdata) {
            is List<*> -> wrapInNode(mdata.first(), Location.Pos(0))
            is Map<*, *> -> mdata.entries.first().let { (k, v) -> wrapInNode(v, Location.Key(k.toString())) }
            else -> this
        }
    }

    /**
     * A missing key or a non-map node gives a wrapped null, so chains like get(a).get(b) run
     * through absent data.
     */
    override fun get(key: String): SDataNode {
        return if (data is Map<*, *>) wrapInNode((data as Map<String, Any>)[key], Location.Key(key)) else wrapInNode(null, Location.Key(key))
    }

    /**
     * For maps, pos indexes entries in iteration order, which is sorted for TreeMap data and
     * unspecified for HashMap data.
     */
    override fun get(pos: Int): SDataNode {
        return when {
            data is Map<*, *> -> (data as Map<*, *>).entries.toList()[pos].let { (k, v) -> wrapInNode(v, Location.Key(k.toString())) }
            data is List<*> -> wrapInNode((data as List<*>)[pos], Location.Pos(pos))
            // A scalar acts as a one-item list: position 0 returns it and any other position a
            // wrapped null.
            pos == 0 -> wrapInNode(data, Location.Pos(pos))
            else -> wrapInNode(null, Location.Pos(pos))
        }
    }

    fun get(location: Location): SDataNode = when (location) {
        is Location.Pos -> get(location.value)
        is Location.Key -> get(location.value)
    }

    override fun set(key: String, value: Any?): SDataNode {
        val mData = data
        when {
            mData is MutableMap<*, *> -> {
                // A null value removes the key; if only BASE_KEY then remains, the node collapses
                // back to the scalar stored there.
                if (value == null) {
                    mData.remove(key)
                    @Suppress("UNCHECKED_CAST")
                    with(mData as MutableMap<String, *>) {
                        if (size == 1 && containsKey(BASE_KEY)) {
                            data = this[BASE_KEY]
                        }
                    }
                }
                else
                    (mData as MutableMap<String, Any?>)[key] = value
            }
            // Setting null on a non-map changes nothing.
            value == null -> {
            }
            else -> {
                // Example: data 5, set("a", 1) gives a map with 5 under BASE_KEY and a:1, and
                // raw() still returns 5; null data just gives {a:1}.
                data = newMap().also { map ->
                    mData?.let { map[BASE_KEY] = it }
                    map[key] = value
                }
            }
        }
        return this
    }

    /**
     * Only existing positions of a mutable list can be replaced; an out-of-range pos throws from
     * the list.
     */
    override fun set(pos: Int, value: Any?): DataNode {
        val mData = data
        if (mData is MutableList<*>) {
            (mData as MutableList<Any?>)[pos] = value
        } else {
            throw UnsupportedOperationException()
        }
        return this
    }

    fun set(location: Location, value: Any?): DataNode = when (location) {
        is Location.Pos -> set(location.value, value)
        is Location.Key -> set(location.value, value)
    }

    /**
     * Example: data 1, add(2) gives the list [1, 2]; on null data the first add stores the value
     * itself.
     */
    override fun add(value: Any?): DataNode {
        val mData = data
        when {
            mData is MutableList<*> -> (mData as MutableList<Any?>).add(value)
            mData is Map<*, *> -> throw UnsupportedOperationException()
            mData == null -> data = value
            else -> {
                data = LinkedList<Any?>().apply {
                    add(mData)
                    add(value)
                }
            }
        }
        return this
    }

    /**
     * Example: setByPath([a, b], 1) on an empty node gets a wrapped null for a, turns it into
     * {b:1}, then sets a to that map, giving {a:{b:1}}.
     */
    fun setByPath(path: List<String>, value: Any?): SDataNode {
        if (path.isEmpty()) {
            this.data = value
        } else {
            val (front, rest) = path.headTail()
            if (rest.isEmpty()) {
                set(front, value)
            } else {
                get(front).setByPath(rest, value).data.let {
                    set(front, it)
                }
            }
        }
        return this
    }

    /**
     * The message names the location from path, e.g. Missing "items.[0].name", whenever unwrap
     * gives null.
     */
    override fun <T : Any> require(type: Class<T>): T {
        return unwrap(type) ?: throw NullPointerException("Missing \"${getString(path)}\"")
    }

    override fun <T : Any> unwrap(type: Class<T>): T? {
        return converter.transformTo(raw(), type)
    }

    /**
     * For a map holding a non-null BASE_KEY entry this returns that scalar; otherwise the whole
     * map.
     */
    override fun raw(): Any? {
        return when (data) {
            is Map<*,*> -> (data as Map<String, Any?>)[BASE_KEY] ?: data
            else -> data
        }
    }


    override fun isNull(): Boolean {
        return data == null
    }

    /**
     * A map counts as a value only when it carries a scalar under BASE_KEY.
     */
    override fun isValue(): Boolean {
        val mdata = data
        return when (mdata) {
            null, is List<*> -> false
            is Map<*, *> -> if ((mdata as Map<String, Any>).containsKey(BASE_KEY)) true else false
            else -> true
        }
    }


    override fun isMap(): Boolean {
        return data is Map<*, *>
    }

    override fun isList(): Boolean {
        return data is List<*>
    }

    /**
     * A scalar is empty when its string form is empty.
     */
    override fun isEmpty(): Boolean {
        val mdata = data
        return when (mdata) {
            is List<*> -> mdata.isEmpty()
            is Map<*, *> -> mdata.isEmpty()
            null -> true
            else -> mdata.toString().isEmpty()
        }
    }


    /**
     * A scalar counts as one element, matching get(0) returning it.
     */
    override fun size(): Int {
        val mdata = data
        return when (mdata) {
            is List<*> -> mdata.size
            is Map<*, *> -> (mdata as Map<String, *>).size
            null -> 0
            else -> 1
        }
    }

    override fun keys(): Set<String> {
        return if (data is Map<*, *>) (data as Map<String, *>).keys else setOf()
    }

    override fun entries(): List<DataNodeEntry> {
        return if (data is Map<*, *>) (data as Map<String, *>).map {
            DataNodeEntry(it.key, wrapInNode(it.value, Location.Key(it.key)))
        } else kotlin.collections.listOf()
    }

    override fun list(): List<DataNode> {
        val mData = data
        return when (mData) {
            is Map<*, *> -> mData.entries.map { (key, value) -> wrapInNode(value, Location.Key(key.toString())) }
            is List<*> -> mData.mapIndexed { index, any -> wrapInNode(any, Location.Pos(index)) }
            else -> kotlin.collections.listOf()
        }
    }

    private fun getString(locations: List<Location>) = locations.joinToString(".") { it.toString() }

    companion object {
        /**
         * Key under which a scalar is kept once its node is given child keys.
         */
        private val BASE_KEY = ""
        /**
         * TreeMap keeps keys sorted, so maps built by set and mapOf print and index in key order.
         */
        private fun newMap() = TreeMap<String, Any?>()

        /**
         * Keys become their string form; a null key throws from !!, and keys with equal strings
         * keep the last value.
         */
        @JvmStatic
        fun map(map: Map<*, *>, converter: TypeConverter = defaultConverter): SDataNode = SDataNode(map.map { it.key!!.toString() to it.value }.toMap(HashMap(map.size)), converter)
        @JvmStatic
        @JvmOverloads
        fun list(list: List<*>, converter: TypeConverter = defaultConverter): SDataNode = SDataNode(ArrayList(list), converter)

        @JvmStatic
        fun listOf(vararg items: Any?): SDataNode = SDataNode(ArrayList(items.toList()), defaultConverter)
        @JvmStatic
        fun mapOf(vararg entires: Pair<String, Any?>): SDataNode = SDataNode(newMap().apply {
            entires.forEach {
                put(it.first, it.second)
            }
        }, defaultConverter)

        // Builds a map from alternating keys and values
        @JvmStatic
        fun mapFromValues(vararg all: Any?): SDataNode {
            // Arguments alternate key, value: mapFromValues("a", 1, "b", 2) gives {a:1, b:2},
            // stored through map into a HashMap.
            if (all.size % 2 != 0) throw IllegalArgumentException("Must be pairs of values")
            val data = newMap()
            for (i in 0.until(all.size) step 2) {
                data[all[i].toString()] = all[i + 1]
            }
            return map(data)
        }

        @JvmStatic
        @JvmOverloads
        fun emptyMap(converter: TypeConverter = defaultConverter): SDataNode = SDataNode(HashMap<String, Any>(), converter)
        @JvmStatic
        @JvmOverloads
        fun emptyList(converter: TypeConverter = defaultConverter): SDataNode = SDataNode(LinkedList<Any>(), converter)
        @JvmStatic
        fun empty(converter: TypeConverter = defaultConverter): SDataNode = SDataNode(null, converter)
        @JvmStatic
        fun wrap(item: Any?, converter: TypeConverter = defaultConverter): SDataNode = SDataNode(item, converter)


        /**
        Example
        CategoryType= expense

        CategoryName=Alco

        PlannedAmount=1000
         */
        @JvmStatic
        @JvmOverloads
        fun fromFlatMap(entries: Map<String, Any?>, separator: String = ".", converter: TypeConverter = defaultConverter) = wrap(null, converter).apply {
            // Sorting puts a prefix before its longer keys: x=1 then x.y=2 gives {x:{y:2}} with 1
            // kept under BASE_KEY, whereas the reverse order would let x=1 replace the submap.
            entries.keys.sorted().map { it to entries[it] }.forEach { (key, value) ->
                setByPath(key.splitSimple(separator), value)
            }
        }

    }
}
