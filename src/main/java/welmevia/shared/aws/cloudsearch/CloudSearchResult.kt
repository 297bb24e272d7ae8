/*
 * Holds one search response: request id, timing, total hit count, start offset, cursor, matched
 * document ids and facet buckets grouped by field name. fromAwsSearchResult fills it from an AWS
 * SDK SearchResult, copying ids in hit order and sending each facet bucket through addFacet.
 */
package welmevia.shared.aws.cloudsearch

import com.amazonaws.services.cloudsearchdomain.model.SearchResult
import org.apache.log4j.Logger
import java.util.Collections
import java.util.LinkedList

class CloudSearchResult(val responseId: String,
    val responseTimeMs: Long,
    val countTotal: Int = 0,
    val startAt: Int = 0,
    val cursor: String? = null) {


    val ids: MutableList<String> = LinkedList()
    private val facetMap = HashMap<String, MutableList<SearchFacet>>()

    /**
     * Each read wraps the live map, so later addFacet calls show through; the per-field lists
     * inside are not wrapped.
     */
    val facetResults: SearchFacetResults
        get() = SearchFacetResults(Collections.unmodifiableMap(facetMap))

    fun getFacet(field: Any): List<SearchFacet> {
        // Looks up by toString, so any object that renders as the field name works; an unknown
        // field yields an empty list.
        return facetMap[field.toString()] ?: emptyList()
    }


    fun addFacet(fieldName: String, facetValue: String?, count: Long) {
        // Buckets with no value, or with the literal text "null", are dropped rather than stored.
        if (facetValue == null || "null" == facetValue) {
            return
        }
        val valuesForField = facetMap[fieldName] ?: LinkedList<SearchFacet>().also {
            facetMap.put(fieldName, it)
        }

        valuesForField.add(SearchFacet(facetValue, count))
    }

    companion object {

        val log: Logger = Logger.getLogger(javaClass)

        fun empty(): CloudSearchResult {
            return CloudSearchResult("", 0L)
        }

        @JvmStatic fun fromAwsSearchResult(awsSearchResult: SearchResult): CloudSearchResult {
            val dfsSearchResult = CloudSearchResult(awsSearchResult.status.rid,
                    awsSearchResult.status.timems,
                    awsSearchResult.hits.found.toInt(),
                    awsSearchResult.hits.start.toInt(),
                    awsSearchResult.hits.cursor)
            // Hits keep the order the response lists them in, because ids is a list.
            dfsSearchResult.ids.addAll(awsSearchResult.hits.hit.map { it.id })

            awsSearchResult.facets.forEach { (field, bucketInfo) ->
                bucketInfo.buckets.forEach { bucket ->
                    dfsSearchResult.addFacet(field, bucket.value, bucket.count)
                }
            }

            if (log.isInfoEnabled) {
                log.info("hitcount: " + dfsSearchResult.countTotal + ", responseId: " + dfsSearchResult.responseId + ", responseTimeMs: " + dfsSearchResult.responseTimeMs)
            }

            return dfsSearchResult
        }
    }
}
