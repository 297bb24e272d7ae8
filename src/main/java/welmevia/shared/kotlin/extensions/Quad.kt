/*
 * A value of four items of any types, compared and copied as data.
 */
package welmevia.shared.kotlin.extensions

data class Quad<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
