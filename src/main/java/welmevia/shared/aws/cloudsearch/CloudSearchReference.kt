/*
 * Wraps a reference string made of an owner part and a domain-plus-id part, split at "@", and
 * derives from it an indexer queue name and CloudSearch search and document endpoint URLs; one
 * system property replaces both URLs when set.
 */
package welmevia.shared.aws.cloudsearch

import welmevia.shared.string.extensions.head
import welmevia.shared.string.extensions.tail
import welmevia.shared.transform.Value

@Value
class CloudSearchReference(@Value val value: String) {

    val owner: String
        get() = value.head("@", 1, false)

    val domainAndId: String
        get() = value.tail("@", 1, true)

    /**
     * Drops everything from the last hyphen on, so "books-abc12" gives "books"; a value with no
     * hyphen makes substring throw.
     */
    val domain: String
        get() = domainAndId.substring(0, domainAndId.lastIndexOf("-"))

    fun toQueueRef(): String {
        return owner + "@cloudsearch-indexer-" + domain
    }

    fun toSearchUrl(): String {
        return System.getProperty(ENDPOINT_PROPERTY) ?: "http://search-$domainAndId.us-east-1.cloudsearch.amazonaws.com"
    }

    fun toDocumentUrl(): String {
        return System.getProperty(ENDPOINT_PROPERTY) ?: "http://doc-$domainAndId.us-east-1.cloudsearch.amazonaws.com"
    }

    override fun toString(): String {
        return value
    }

    companion object {
        @JvmStatic
        val API_VERSION = "2013-01-01"

        /** System property: one endpoint for both the search and document services (a local stand-in). */
        const val ENDPOINT_PROPERTY = "cloudsearch.endpoint"
    }
}
