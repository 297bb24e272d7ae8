/*
 * Collects the field values of one search document, keyed by field and kept in insertion order,
 * and serializes the whole map as JSON. Values enter through the set operators, which drop nulls,
 * or through putAll.
 */
package welmevia.shared.aws.cloudsearch

import welmevia.shared.json.Json
import welmevia.shared.json.Jsonable
import kotlin.Pair

class CloudSearchDocumentData : Jsonable {

    val data = LinkedHashMap<SearchField, CloudSearchDocumentValue>()

    fun containsFieldName(name: String): Boolean {
        // Matches by name alone, so any field with that name counts regardless of its type.
        return data.keys.firstOrNull { it.name == name } != null
    }

    /**
     * Writes the same value under every field produced from the given sources.
     */
    operator fun set(searchFieldSource: Array<SearchFieldSource>, value: Any?) {
        searchFieldSource.forEach { set(it.toField(), value) }
    }

    operator fun set(searchField: SearchField, value: Any?) {
        val cloudSearchValue = CloudSearchDocumentValue(searchField, value)
        // A null value leaves any existing entry for the field unchanged instead of storing or
        // removing it.
        if (cloudSearchValue.value != null) {
            cloudSearchValue.serializeToJson()
            data[searchField] = cloudSearchValue
        }
    }


    /**
     * Unlike set, this stores entries even for null values and does not call serializeToJson
     * first.
     */
    fun putAll(data: List<Pair<SearchField, Any?>>) {
        this.data.putAll(data.map { Pair(it.first, CloudSearchDocumentValue(it.first, it.second)) })
    }

    override fun serializeToJson(): String {
        return Json.serialize(data)
    }

}
