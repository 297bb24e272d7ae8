/*
 * Names a typed search field; its string form is the bare name.
 */
package welmevia.shared.aws.cloudsearch

data class SearchField(val name: String, val type: SearchDataType) {

    override fun toString() : String = name
}
