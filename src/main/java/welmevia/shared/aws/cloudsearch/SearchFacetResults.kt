/*
 * Holds facet buckets for each field name and turns them into display results. Labels passed to
 * setFieldLabels are looked up only when toSearchFacetResults runs, so they must be set first.
 * removeRefinedFields edits the stored lists in place, so results built afterwards leave out those
 * values.
 */
package welmevia.shared.aws.cloudsearch

import java.io.Serializable

class SearchFacetResults(val facetData: Map<String, MutableList<SearchFacet>>) : Serializable {

    private val fieldLabels = HashMap<String, String>()

    fun setFieldLabels(labels: Map<String, String>) {
        fieldLabels.putAll(labels)
    }

    val fieldNames get() = facetData.keys

    fun hasFacetData(fieldName: String) = facetData.containsKey(fieldName)

    fun getFacets(fieldName: String) = facetData[fieldName]

    fun getFacet(fieldName: String, facetValue: String) =
            getFacets(fieldName)?.firstOrNull { it.value == facetValue }

    /**
     * Removes every bucket whose value matches a refined field's value; a field name not in
     * facetData is skipped.
     */
    fun removeRefinedFields(refinedFields: List<RefinedField>) {
        refinedFields.forEach {
            facetData[it.fieldName]?.apply {
                val iterator = this.iterator()
                while (iterator.hasNext()) {
                    val item = iterator.next()
                    if (item.value == it.fieldValue) {
                        iterator.remove()
                    }
                }
            }
        }
    }

    fun getFieldLabel(fieldName: String): String {
        // Falls back to the raw field name when no label was set for it.
        return fieldLabels[fieldName] ?: fieldName
    }


    fun toSearchFacetResults(): List<SearchFacetResult> {
        return facetData.map {
            SearchFacetResult(name = it.key,
                    label = getFieldLabel(it.key),
                    facetValues = it.value)
        }
    }
}
