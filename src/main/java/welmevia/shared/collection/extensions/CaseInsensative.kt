/*
 * Maps a string to lower case, passing null through unchanged.
 */
package welmevia.shared.collection.extensions

internal object CaseInsensative : (String?) -> String? {
    override fun invoke(it: String?) = it?.toLowerCase()
}
