/*
 * Assigns to the Var only when the new value differs under equals.
 */
package welmevia.downloader.util

import welmevia.shared.kotlin.extensions.Var

infix fun <T> Var<T>.setIfNot(next: T) {
    if (this.value != next) this.value = next
}
