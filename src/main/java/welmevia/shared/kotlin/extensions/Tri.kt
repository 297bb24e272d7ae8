/*
 * Three-value tuple whose infix too adds a fourth value, giving a Quad.
 */
package welmevia.shared.kotlin.extensions

data class Tri<A, B, C>(val first: A, val second: B, val third: C) {
    infix fun <D> too(forth: D) = Quad(first, second, third, forth)
}
