/*
 * Holds extra named values in a sorted TreeMap, wrapping each value through SObjects.wrap, and
 * exposes them through the SMap interface. Storing null removes the key, and reading a missing key
 * yields SObject.NULL rather than null. serialize copies each entry into a map from the builder,
 * and deserialize rebuilds by calling put for each key, which goes through the same wrapping in
 * set.
 */
package welmevia.shared.node

import welmevia.shared.collection.SMap
import welmevia.shared.serialization.Serialize
import welmevia.shared.transform.TransformException
import java.util.TreeMap
import kotlin.jvm.JvmStatic

@Serialize
class ExtraData : SMap {

    var data: TreeMap<String, SObject> = TreeMap()

    constructor() {}

    fun copyFrom(other: ExtraData?) {
        // A null source leaves this map unchanged.
        other?: return
        for (key in other.keys)
            set(key, other.get(key))
    }

    operator fun set(name: String, value: Any?) {
        // Removing instead of storing null means hasKey reports false for that name afterwards.
        if (value == null)
            data.remove(name)
        else
            data[name] = SObjects.wrap(value)
    }

    operator fun get(name: String): SObject {
        return data[name] ?: SObject.NULL
    }

    override fun put(name: String, value: Any?) {
        set(name, value)
    }

    @Throws(TransformException::class)
    override operator fun <T> get(name: String, type: Class<T>): T? = get(name).deserialize(type)

    /**
     * Returns the wrapped SObject, never null, because get falls back to SObject.NULL.
     */
    override fun getRaw(name: String): Any? {
        return get(name)
    }

    /**
     * A missing key deserializes to null here, so the NullPointerException names the key.
     */
    @Throws(TransformException::class)
    override fun <T> require(name: String, type: Class<T>): T & Any =
            get(name).deserialize(type) ?: throw NullPointerException("$name is missing")

    override fun hasKey(name: String?): Boolean {
        return data.keys.contains(name)
    }

    override fun getKeys(): Collection<String> {
        return data.keys
    }

    override fun isEmpty(): Boolean {
        return data.isEmpty()
    }

    override fun size(): Int {
        return data.size
    }

    @Serialize
    fun serialize(builder: SNodeBuilder): SNodeMap {
        val map = builder.newMap()
        data.forEach({ k, v -> map.put(k, v) })
        return map
    }

    companion object {

        @JvmStatic
        @Serialize
        fun deserialize(data: SNodeMap): ExtraData {
            val extra = ExtraData()
            for (key in data.keys)
                extra.put(key, data.get(key))
            return extra
        }
    }
}
