/*
 * Builds a CloudSearch structured query by collecting term strings through chainable mutators,
 * then turns them into an AWS SearchRequest in toAwsSearchRequest. Search terms, filter terms,
 * facets and sorts are kept in separate collections and combined only at request time: search
 * terms under the default operator, filter terms under "and". Search and filter terms sit in
 * HashSets, so repeated terms collapse to one and their joined order is not insertion order. An
 * empty filterOneOf only sets the returnNothing flag, which the request builder never reads, so
 * callers must check isReturnNothing themselves.
 */
package welmevia.shared.aws.cloudsearch

import com.amazonaws.services.cloudsearchdomain.model.SearchRequest

import welmevia.shared.collection.SortSet
import welmevia.shared.json.Json

import java.io.Serializable
import java.util.HashSet
import java.util.LinkedList

import org.apache.log4j.Logger

/**
 * Structured query class to CloudSearch.
 */
class CloudSearchQuery: Serializable {

    companion object {
        private val log = Logger.getLogger(CloudSearchQuery::class.java)
    }

    private var size: Int? = null
    private var start: Int? = null
    private var cursor: String? = null
    private val searchTerms = HashSet<String>()                             // cloud search syntax
    private val filterQueryTerms = HashSet<String>()                        // filter query terms
    private val searchFields: MutableSet<String> = HashSet()                // default search fields
    private val facetFields = LinkedList<String>()                          // facet fields
    private val sortBy = SortSet()
    private var returnNothing: Boolean = false
    private var defaultOperator = "or"

    /**
     * Create copy of this object.
     */
    fun copy(): CloudSearchQuery {
        // New collections are filled from this query's contents, so later changes to the copy
        // leave this query unchanged.
        val query =
            CloudSearchQuery()
        query.size = size
        query.start = start
        query.cursor = cursor
        query.searchTerms.addAll(searchTerms)
        query.filterQueryTerms.addAll(filterQueryTerms)
        query.searchFields.addAll(searchFields)
        query.facetFields.addAll(facetFields)
        query.sortBy.addAll(sortBy)
        query.returnNothing = returnNothing
        query.defaultOperator = defaultOperator
        return query
    }

    fun defaultOperatorOr(): CloudSearchQuery {
        defaultOperator = "or"
        return this
    }

    fun defaultOperatorAnd(): CloudSearchQuery {
        defaultOperator = "and"
        return this
    }

    fun text(text: String?): CloudSearchQuery {
        if (text == null) {
            return this
        }
        // The !! raises NullPointerException if the search value of non-null text comes back null.
        val s: String = text.toSearchValue()!!
        searchTerms.add(s)
        return this
    }

    /**
     * Unlike most mutators this returns Unit, so it cannot be chained. A null value, or one whose
     * search value is an empty string, adds nothing; otherwise it adds the field text, a colon and
     * the search value.
     */
    fun term(field: Any, value: Any?) {
        if (value == null) {
            return
        }
        val searchValue: Any? =
            value.toSearchValue()
        if (searchValue is String && searchValue.isEmpty()) {
            return
        }
        searchTerms.add(field.toString() + ':' + searchValue)
    }

    /**
     * Constructs a term query applying the given conditional (AND, OR) to a collection of values.
     */
    fun termOf(field: Any, values: List<Any>, conditional: String) {
        // An empty list adds nothing. Null and empty search values are dropped, and if none remain
        // no term is added. With field tag, values whose search values are a and b, and "or", the
        // term is "(or tag:a tag:b)".
        if (values.isNotEmpty()) {
            val valueStrings = values.map { it.toSearchValue() }
            val joinedTerms =
                valueStrings.filter { (it !is String || !it.isEmpty()) && it != null }
                    .joinToString(" ") { field.toString() + ':' + it }
            if (joinedTerms.isEmpty()) {
                return
            }
            searchTerms.add("($conditional $joinedTerms)")
        }
    }

    fun termOneOf(field: Any, values: List<Any>) {
        termOf(field, values, "or")
    }

    fun termAllOf(field: Any, values: List<Any>) {
        termOf(field, values, "and")
    }

    /**
     * Search for term like 'prefix'.
     */
    fun prefix(value: String) {
        val searchValue: Any? =
            value.toSearchValue()
        searchTerms.add("(prefix $searchValue)")
    }

    fun prefix(field: Any, value: String) {
        searchTerms.add("(prefix field=" + field + ' ' + value.toSearchValue() + ')')
    }

    fun prefixOrText(value: String) {
        val searchValue: Any? =
            value.toSearchValue()
        searchTerms.add("(or (term $searchValue) (prefix $searchValue))")
    }

    /**
     * Filter on the exact value.
     * @param field The field name.
     * @param value The value to filter on; it is converted to its search value.
     * @return This query object with the filter applied.
     */
    fun filter(field: Any, value: Any): CloudSearchQuery {
        return filter(field, value, false)
    }

    fun removeFilter(field: Any, value: Any): CloudSearchQuery {
        return filter(field, value, true)
    }

    /**
     * Add and remove build the same "field:value" string. removeFilter therefore drops only a term
     * that filter added with an equal value; it never removes the "(or ...)" terms from
     * filterOneOf.
     */
    private fun filter(field: Any, value: Any, remove: Boolean): CloudSearchQuery {
        val searchValue: Any? =
            value.toSearchValue()
        if (searchValue is String && searchValue.isEmpty()) {
            return this
        }
        val term = field.toString() + ':' + searchValue
        if (remove) {
            filterQueryTerms.remove(term)
        } else {
            filterQueryTerms.add(term)
        }
        return this
    }

    fun range(field: Any, start: Any?, end: Any?): CloudSearchQuery {
        return rangePreparedValue(
            field,
            start.toSearchValue(),
            end.toSearchValue()
        )
    }

    /**
     * Only one missing bound leaves that end open. Start 5 with no end gives "[5,}", no start with
     * end 9 gives "{,9]", and both give "[5,9]". If both bounds are missing, no term is added.
     */
    private fun rangePreparedValue(field: Any, start: String?, end: String?): CloudSearchQuery {
        if (start == null && end == null) {
            return this
        }
        val termValue =
            if (start == null) "{," + end + ']' else if (end == null) "[" + start + ",}" else "[" + start + ',' + end + ']'
        val t = "(range field=" + field + ' ' + termValue + ')'
        searchTerms.add(t)
        return this
    }

    /**
     * Filter on the exact values in a set of OR'd terms.
     * @param field The field name.
     * @param values A collection of values to filter on.
     * @return This query object with the filter applied.
     */
    fun filterOneOf(field: Any, values: Collection<Any>): CloudSearchQuery {
        // An empty collection adds no filter and only sets returnNothing.
        if (values.isEmpty()) {
            returnNothing = true
            return this
        }
        // A single value goes through filter, so an empty search value is skipped there. Two or
        // more values are not checked for empty search values.
        if (values.size == 1) {
            return filter(field, values.first())
        }

        // Values x and y on field f become the single filter term "(or f:x f:y)".
        val valueStrings = values.map { field.toString() + ':' + it.toSearchValue() }
        val term = StringBuilder("(or " + valueStrings.joinToString(" ") + ')')

        filterQueryTerms.add(term.toString())
        return this
    }

    fun limit(limit: Int): CloudSearchQuery {
        size = limit
        return this
    }
    

    fun startOn(itemNo: Int): CloudSearchQuery {
        start = itemNo
        return this
    }

    fun withCursor(cursor: String): CloudSearchQuery {
        this.cursor = cursor
        return this
    }

    fun removeCursor() {
        cursor = null
    }

    fun hasCursor(): Boolean {
        return cursor != null
    }

    fun facet(field: Any): CloudSearchQuery {
        facetFields.add(field.toString())
        return this
    }

    fun removeFacet(field: Any?): CloudSearchQuery {
        facetFields.remove(field.toString())
        return this
    }

    fun clearFacets(): CloudSearchQuery {
        facetFields.clear()
        return this
    }

    fun setFieldsAndWeights(fieldsAndWeights: List<String>): CloudSearchQuery {
        // Fields accumulate across calls; nothing in this class ever clears them.
        searchFields.addAll(fieldsAndWeights)
        return this
    }

    /**
     * Weights above 1 are appended to the field name as "field^weight".
     */
    fun setFieldsAndWeights(fieldsAndWeights: Map<String, Int>): CloudSearchQuery {
        // Map {title=3, body=1} becomes ["title^3", "body"]; a weight of 1 or less leaves the
        // field bare.
        val list = fieldsAndWeights
            .map { if (it.value > 1) it.key + '^' + it.value else it.key }
        return setFieldsAndWeights(list)
    }

    fun sortByTextMatch(): CloudSearchQuery {
        return sortBy("text_relevance")
    }

    fun sortByReversedTextMatch(): CloudSearchQuery {
        return sortByRev("text_relevance")
    }

    fun sortBy(field: Any): CloudSearchQuery {
        sortBy.add(field.toString())
        return this
    }

    fun sortByRev(field: Any): CloudSearchQuery {
        sortBy.addReversed(field.toString())
        return this
    }

    fun sortByReset(): CloudSearchQuery {
        sortBy.reset()
        return this
    }

    fun toAwsSearchRequest(): SearchRequest {
        val request = SearchRequest()
        request.queryParser = "structured"
        // Unset start and size stay null on the request rather than being set to zero.
        request.start = start?.toLong()
        request.size = size?.toLong()
        if (hasCursor()) {
            request.cursor = cursor
        }

        // No terms give an empty query string, and one term is sent as is. Terms a and b under
        // "and" become "(and a b)".
        val s = if (searchTerms.isNotEmpty()) {
            if (searchTerms.size > 1) {
                "(" + defaultOperator + " " + searchTerms.joinToString(" ") + ')'
            } else {
                searchTerms.first()
            }
        } else ""

        request.query = s

        // The default operator is also sent as a query option, while fields are sent only when
        // some were set.
        val queryOptions: MutableMap<String, Any> = mutableMapOf("defaultOperator" to defaultOperator)
        if (searchFields.isNotEmpty()) {
            queryOptions["fields"] =
                searchFields.toList()
        }
        request.queryOptions = Json.serialize(queryOptions)

        // Filter terms are always wrapped in "and", even a single one: "(and f:x)".
        if (filterQueryTerms.size > 0) {
            val filterQuery = "(and " + filterQueryTerms.joinToString(" ") + ')'
            request.filterQuery = filterQuery
        }

        if (facetFields.isNotEmpty()) {
            // Each facet field gets sort "count" and size 10. facetFields is a list, so a field
            // added twice appears twice in it, but associateWith keeps it only once as a map key.
            val result = facetFields.associateWith { mapOf("sort" to "count", "size" to 10) }
            val facetsJson = Json.serialize(result)
            request.facet = facetsJson
        }

        if (!sortBy.isEmpty()) {
            // Each entry becomes "field asc" or "field desc", and entries are joined with commas,
            // for example "price desc,text_relevance asc".
            val sort = sortBy.joinToString(",") { it.field + ' ' + if (it.reverse) "desc" else "asc" }
            request.sort = sort
        }

        if (log.isInfoEnabled) {
            log.info("SearchRequest: $request")
        }
        return request
    }

    /**
     * This flag is not read by toAwsSearchRequest; callers must check it before running the
     * request.
     */
    fun isReturnNothing(): Boolean {
        return returnNothing
    }
}
