package welmevia.shared.di

/**
 * DiSessionHelper is just a wrapper for creating sessions on demand from
 * object
 */
class DiSessionHelper(val from: Any, val diStore: DiAdaptorStore) {
    fun <T> session(usage: String, fn: DiSession.()->T): T {
        // The session is tagged with the owner's class and closed when fn returns or throws.
        return DiSession.newSession(diStore, from::class.java, usage).use {sessionGen ->
            fn(sessionGen)
        }
    }
}
