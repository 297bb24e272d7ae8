/*
 * Wraps another SMap so that its entries are read through a transformed form of each key: keyMap
 * and completeKeyMap map tr(key) to the real inner key, and every read passes the name through tr
 * before asking inner. With consumeOnGet set, get and require use up the mapping, but getRaw still
 * resolves it through completeKeyMap.
 */
package welmevia.shared.collection

import welmevia.shared.collection.extensions.toHashMapNoNulls
import welmevia.shared.transform.TransformException

class KeyTransformSMap(
        val inner: SMap,
        val consumeOnGet: Boolean = true,
        val tr: (String?) -> String?
) : SMap {

    private val keyMap = inner.keys.toHashMapNoNulls(tr)
    private val completeKeyMap = HashMap(keyMap)

    // Lookups through keyMap remove the key when consumeOnGet is set; completeKeyMap always keeps it
    private fun toInnerKey(name: String?, complete: Boolean = false): String? {
        return tr(name)?.let {
            if (complete) completeKeyMap[it] else if (consumeOnGet) keyMap.remove(it) else keyMap[it]
        }
    }

    override fun getKeys(): MutableCollection<String>
     = keyMap.keys as MutableCollection<String>
    /**
     * This checks keyMap, so a key already consumed by get or require reports false.
     */
    override fun hasKey(name: String?): Boolean  = keyMap.containsKey(tr(name))
    override fun isEmpty(): Boolean  =  keyMap.isEmpty()
    override fun size(): Int = keyMap.size

    @Throws(TransformException::class)
    override fun put(name: String?, value: Any?) {
        tr(name!!)?.let {
            keyMap[it] = name
            completeKeyMap[it] = name
        }
        inner.put(name, value)
    }

    @Throws(TransformException::class)
    override fun <T> get(name: String?, type: Class<T>?): T? {
        // With a lowercasing tr, for example, get("USERID") finds keyMap["userid"] = "UserId" and
        // reads inner "UserId"; a consumed repeat returns null.
        return toInnerKey(name)?.let { inner.get(it, type) }
    }

    @Throws(TransformException::class)
    override fun <T> require(name: String?, type: Class<T>?): T & Any  = toInnerKey(name)?.let { inner.require(it, type) } ?:
    throw IllegalArgumentException("Unknown key \"$name\"")

    override fun getRaw(name: String?): Any? = toInnerKey(name, true)?.let { inner.getRaw(it) }
}
