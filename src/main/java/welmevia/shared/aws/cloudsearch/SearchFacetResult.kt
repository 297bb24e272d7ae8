/*
 * Facet field ready for display; cssName turns the label "Job Type" into "job-type".
 */
package welmevia.shared.aws.cloudsearch

import java.util.Locale

data class SearchFacetResult(
        val name: String,
        val label: String,
        val facetValues: List<SearchFacet>) {
    val cssName: String = label.lowercase(Locale.getDefault()).replace(" ", "-")
}
