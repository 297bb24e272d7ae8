/*
 * Retry helpers that run a block on a loaded item and, when the block throws a chosen exception
 * type, reload the item and try again. retryVersionLoad, retryVersion and retryDuplicate fix that
 * type and delegate to retryLoad, which does the looping and sleeping.
 */
package welmevia.shared.dao

inline fun <T: Any, R> retryVersionLoad(
    noinline load: () -> T
    , block: (T) -> R
): R {
    return retryVersion(load(), load, block = block)
}


inline fun <T: Any, R> retryVersion(
    first: T? = null
    , noinline load: () -> T
    , sleepMills: Int = 0
    , block: (T) -> R
): R {
    return retryLoad<T, DaoVersionException, R>(first, load, sleepMills, block)
}


inline fun <T: Any, R> retryDuplicate(
    first: T? = null
    , noinline load: () -> T
    , sleepMills: Int = 0
    , block: (T) -> R
): R {
    return retryLoad<T, DaoDuplicateValueException, R>(first, load, sleepMills, block)
}


/**
 * Runs [block] on the item, reloading it and retrying up to three times with
 * a growing sleep whenever [block] throws [E].
 */
inline fun <T: Any, reified E, R> retryLoad(
    initialInstance: T?
    , noinline load: () -> T
    , sleepMills: Int
    , block: (T) -> R
): R {
    val attempts = 3
    var item: T = initialInstance ?: load()
    var lastEx: Exception? = null

    for (i in 1..attempts) {

        if (lastEx != null) {
            item = load()
        }

        try {
            return block(item)
        } catch (ex: Exception) {
            if (ex is E) {
                lastEx = ex

                // With sleepMills 100, this waits 100 ms after the first failure and 400 ms after
                // the second; no wait follows the third.
                val interval = sleepMills * i * i
                if (i < attempts) {
                    Thread.sleep(interval.toLong())
                }
            } else {
                throw ex
            }
        }

    }

    // Reached only after all three attempts threw E, so the last of those is rethrown.
    throw lastEx ?: IllegalStateException()
}
