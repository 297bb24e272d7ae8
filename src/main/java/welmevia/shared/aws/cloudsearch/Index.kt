/*
 * Lists the index variants a field can be stored under, each pairing a name suffix with a
 * CloudSearch data type and flags for facet and sort support. toFieldName appends the suffix to a
 * base name, lowercases it and checks it against the indexer's field name pattern; toField wraps
 * that name with the variant's type as a SearchField.
 */
package welmevia.shared.aws.cloudsearch

import welmevia.shared.aws.cloudsearch.indexer.IndexerDocument
import welmevia.shared.util.AssertUtil

/**
 * facetable and sortable default to false; only the variants whose suffix contains _fct or _srt
 * set them, respectively.
 */
enum class Index constructor(
    val suffix: String,
    val cloudSearchType: SearchDataType,
    val facetable: Boolean = false,
    val sortable: Boolean = false) {

    BOOLEAN(suffix = "_bool", cloudSearchType = SearchDataType.BOOLEAN),
    BOOLEAN_FACET(suffix = "_bool_fct",
            cloudSearchType = SearchDataType.BOOLEAN,
            facetable = true),
    DATE(suffix = "_date", cloudSearchType = SearchDataType.DATE),
    DATE_SORT(suffix = "_date_srt", cloudSearchType = SearchDataType.DATE, sortable = true),
    LATLON(suffix = "_latlon", cloudSearchType = SearchDataType.LATLON),
    INT(suffix = "_int", cloudSearchType = SearchDataType.INT),
    INT_SORT(suffix = "_int_srt", cloudSearchType = SearchDataType.INT, sortable = true),
    INT_FACET(suffix = "_int_fct", cloudSearchType = SearchDataType.INT, facetable = true),
    LITERAL(suffix = "_lit", cloudSearchType = SearchDataType.LITERAL),
    LITERAL_SORT(suffix = "_lit_srt", cloudSearchType = SearchDataType.LITERAL, sortable = true),
    LITERAL_FACET(suffix = "_lit_fct", cloudSearchType = SearchDataType.LITERAL, facetable = true),
    LITERAL_FACET_SORT(suffix = "_lit_fct_srt",
            cloudSearchType = SearchDataType.LITERAL,
            facetable = true,
            sortable = true),
    LITERALARRAY(suffix = "_litarr", cloudSearchType = SearchDataType.LITERALARRAY),
    LITERALARRAY_FACET(suffix = "_litarr_fct",
            cloudSearchType = SearchDataType.LITERALARRAY,
            facetable = true),
    TEXT(suffix = "_txt", cloudSearchType = SearchDataType.TEXT),
    TEXT_SORT(suffix = "_txt_srt", cloudSearchType = SearchDataType.TEXT, sortable = true);

    /**
     * generate a SearchField name form it's basic name
     */
    fun toFieldName(baseName: String): String {
        // Lowercasing happens after joining, so INT_SORT with base "createdAt" gives
        // "createdat_int_srt".
        val fieldName = "$baseName$suffix".toLowerCase()

        val pattern = IndexerDocument.fieldNamePattern
        // matchEntire needs the whole name to fit the pattern; a partial match gives null, and the
        // assertion reports both the name and the regex.
        AssertUtil.assertNotNull(pattern.matchEntire(
                fieldName),
                "Field name is invalid. Field name ($fieldName) must match the regex ${pattern.toPattern()}")

        return fieldName
    }

    fun toField(baseName: String): SearchField {
        return SearchField(toFieldName(baseName), cloudSearchType)
    }


}
