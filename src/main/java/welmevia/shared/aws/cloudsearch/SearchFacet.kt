/*
 * One facet bucket: a value and its hit count, printed as "value (count)" with the count
 * formatted.
 */
package welmevia.shared.aws.cloudsearch

import welmevia.shared.kotlin.extensions.format

data class SearchFacet(val value: String, val count: Long) {

    override fun toString(): String {
        return StringBuilder().append(value)
                .append(" (")
                .append(count.format())
                .append(')').toString()
    }
}
