/*
 * Lets any type supply the SearchField that represents it.
 */
package welmevia.shared.aws.cloudsearch

interface SearchFieldSource {
    fun toField() : SearchField
}
