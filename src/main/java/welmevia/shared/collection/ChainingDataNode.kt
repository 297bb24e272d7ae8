/*
 * Layers one DataNode over another: navigation returns chained nodes so that lookups fall through
 * from first to next, while every write goes only to first.
 */
package welmevia.shared.collection

class ChainingDataNode(val first : DataNode,val next : DataNode) : DataNode {

    override fun first(): DataNode = ChainingDataNode(first.first(), next.first())

    override fun get(key: String): DataNode = ChainingDataNode(first.get(key), next.get(key))

    override fun get(pos: Int): DataNode = ChainingDataNode(first.get(pos), next.get(pos))

    override fun set(key: String, value: Any?): DataNode = apply { first[key] = value}

    override fun set(pos: Int, value: Any?): DataNode = apply { first[pos] = value }

    override fun add(value: Any?): DataNode = apply { first.add(value) }

    override fun <T : Any> unwrap(type: Class<T>): T? {
        // first wins whenever it yields non-null; next is consulted only otherwise.
        return first.unwrap(type)?: next.unwrap(type)
    }

    override fun raw(): Any? {
        return first.raw()?: next.raw()
    }

    override fun isEmpty(): Boolean {
        return first.isEmpty() && next.isEmpty()
    }

    override fun size(): Int {
        return Math.max(first.size(),next.size())
    }

    /**
     * Union of both key sets; for example, {a} and {a,b} give {a,b}.
     */
    override fun keys(): Set<String> {
        val allKeys = first.keys().toMutableSet()
        allKeys.addAll(next.keys())
        return allKeys
    }

    override fun entries(): List<DataNodeEntry> {
        val names = this.keys()
        // this[it] is the chained get, so each entry's value also falls through.
        return names.map { DataNodeEntry(it,this[it]) }
    }

    /**
     * The lists are not merged: the whole list comes from one side.
     */
    override fun list(): List<DataNode> = if (first.isEmpty()) next.list() else first.list()

}
