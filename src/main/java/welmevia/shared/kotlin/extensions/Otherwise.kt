/*
 * Runs the fallback only when condition is false, then returns condition.
 */
package welmevia.shared.kotlin.extensions

class Otherwise(val condition: Boolean) {
    inline fun otherwise(f: () -> Unit): Boolean {
        if (!condition) f()
        return condition
    }
}
