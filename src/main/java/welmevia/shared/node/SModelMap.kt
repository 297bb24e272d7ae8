package welmevia.shared.node

import welmevia.shared.collection.Diff
import welmevia.shared.collection.DiffBuilder
import welmevia.shared.collection.Pair
import welmevia.shared.string.extensions.escape

/**
 * Un modèle de map à clef de type [String].
 *
 * Une capacité initiale de 4 éléments est attribuée par défaut lors de la création.
 */
class SModelMap(val data: MutableMap<String, SModel>) : SModelContainer() {
    /**
     * Indique si la map courante possède la clef donnée
     * @param key à rechercher
     */
    fun hasKey(key: String) = data.keys.contains(key)

    /**
     * Les clefs de la map
     */
    val keys: Set<String> get() = data.keys

    /**
     * Returns a fresh insertion-ordered set without NAME_KEY; changing it leaves the map
     * untouched.
     */
    val keysNoName: MutableSet<String>
        get() {
            val keys = LinkedHashSet(data.keys)
            keys.remove(NAME_KEY)
            return keys
        }

    /**
     * Récupère la valeur associée à la [key] donnée
     */
    override operator fun get(key: String): SModel {
        return data[key] ?: SModelNull
    }

    /**
     * A null model, or one whose isNull() is true, removes the key instead of being stored, so
     * data never holds such models.
     */
    operator fun set(key: String, model: SModel?) {
        if (model != null && !model.isNull) {
            data[key] = model
        } else {
            data.remove(key)
        }
    }

    /**
     * Ajoute le [model] donnée dans la map courante. Si un modèle est déjà associé à la [key] donnée, le modèle est écrasé.
     */
    fun put(key: String, model: SModel?) {
        this[key] = model
    }

    /**
     * Ajoute tous les élément du store donné dans la map courante. En cas d'écrasement, ce sont les valeurs de [data] qui prévaut.
     */
    fun putAll(data: Map<String, SModel>) {
        for ((key, value) in data) {
            set(key, value)
        }
    }

    /**
     * Ajoute tous les élément du store donné dans la map courante. En cas d'écrasement, ce sont les valeurs de [map] qui prévaut.
     */
    fun putAll(map: SModelMap) {
        this.putAll(map.data)
    }

    fun clear() {
        this.data.clear()
    }

    /**
     * Supprime le modèle associée à la clef donnée.
     */
    fun remove(key: String) : SModel? {
        return data.remove(key)
    }

    fun diff(other: SModelMap): Diff<Pair<String, SModel>> {
        return DiffBuilder.compareMapToPairs(data, other.data)
    }


    fun withName(name: String?): SModelMap {
        return this.apply {
            this.name = name
        }
    }

    /**
     * The name is an ordinary entry under NAME_KEY, so it counts in size and keys and appears in
     * toJson and toRaw.
     */
    var name: String?
        get() = this[NAME_KEY].stringValue
        set(value) {
            this[NAME_KEY] = SModelString(value)
        }


    companion object {
        @JvmStatic
        fun named(name: String): SModelMap {
            val map = SModelMap()
            map.name = name

            return map
        }

        @JvmStatic
        fun fromDiff(diff: Diff<Pair<String, SModel>>): SModelMap {
            val data = LinkedHashMap<String, SModel>(diff.size)

            diff.added.forEach {
                data[it.first] = it.second
            }
            diff.removed.forEach {
                data[it.first] = it.second
            }
            diff.same.forEach {
                data[it.first] = it.second
            }
            diff.updatedCurrentOnly.forEach {
                data[it.first] = it.second
            }

            return SModelMap(data)
        }

        const val NAME_KEY = "@name@"
    }


    override val size: Int
        get() = data.size

    override fun isEmpty(): Boolean = data.isEmpty()

    /**
     * Keys are escaped for backslash and quote before quoting; entries are joined with a bare
     * comma, unlike the list's ", ".
     */
    override val stringValue: String
        get() = this.data.entries.joinToString(
                separator = ",",
                prefix = "{",
                postfix = "}",
                transform = { (key, model) ->
                    "\"${key.escape("\\\"", '\\')}\":${model.toJson()}"
                }
        )


    data class Entry(val key: String, val model: SModel)

    val entries: List<Entry>
        get() = data.entries.map { Entry(it.key, it.value) }

    fun entries(): List<Entry> = entries

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is SModelMap -> false
            else -> data == other.data
        }
    }

    override fun hashCode(): Int {
        return data.hashCode()
    }

    override fun copy(): SModelMap {
        // Deep copy into a LinkedHashMap, keeping key order.
        return SModelMap(data.mapValuesTo(LinkedHashMap(data.size), { it.value.copy() }))
    }

    override fun toJson() = stringValue

    override fun toRaw(): MutableMap<String, Any?> {
        return data.mapValuesTo(LinkedHashMap<String, Any?>(size), { it.value.toRaw() })
    }

    constructor(size: Int) : this(LinkedHashMap<String, SModel>(size))

    constructor(key: String, model: SModel) : this() {
        put(key, model)
    }

    /**
     * Shallow: the source's models are shared, not copied, and pass through set's filtering.
     */
    constructor(data: SModelMap) : this(data.size) {
        this.putAll(data)
    }

    /**
     * Default capacity is 4 entries.
     */
    constructor() : this(4)

    /**
     * Iteration exposes values only; keys need keys or getEntries.
     */
    override val items: Collection<SModel>
        get() = data.values

    override fun iterator(): Iterator<SModel> {
        return data.values.iterator()
    }
}
