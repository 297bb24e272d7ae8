/*
 * Reified helpers that ask a Wrapper to unwrap to a requested type; receivers that are not
 * Wrappers give null or, with requireUnwrap, ClassCastException.
 */
package welmevia.shared.ext

import welmevia.shared.util.Wrapper

//
// Unwrap
//

inline fun <reified T : Any> Any.requireUnwrap(): T {
    return if (this is Wrapper) {
        this.unwrap(T::class.java) ?: throw ClassCastException("Cannot unwrap(<${T::class.java.simpleName}>)")
    } else {
        throw ClassCastException("Cannot unwrap(<${T::class.java.simpleName}>)")
    }
}

inline fun <reified T : Any> Any.unwrap(): T? {
    return if (this is Wrapper) {
        this.unwrap(T::class.java)
    } else null
}
