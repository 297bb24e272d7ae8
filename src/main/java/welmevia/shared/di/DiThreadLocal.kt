package welmevia.shared.di

/**
 * DiThreadLocal is just a wrapper for a threadlocal.
 */
class DiThreadLocal<T>() {
    /**
     * Each thread sees its own value; an unset thread gets null.
     */
    val local = ThreadLocal<T>()
}
