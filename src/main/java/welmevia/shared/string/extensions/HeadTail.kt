/*
 * Holds a head string, a tail string, a found flag and the source.
 */
package welmevia.shared.string.extensions

data class HeadTail(val head: String,
                    val tail: String,
                    val found: Boolean,
                    val source: String) {

}
