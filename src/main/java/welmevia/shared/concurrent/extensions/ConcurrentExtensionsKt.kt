/*
 * Lock and atomic helpers that undo their acquisition in a finally block. use blocks and lets
 * exceptions propagate, useQuiet turns an InterruptedException into false, take returns the
 * block's result, and the timed use returns false when the lock is not acquired in time.
 */
@file:JvmName("ConcurrentExtensionsKt")

package welmevia.shared.concurrent.extensions

import welmevia.shared.kotlin.extensions.Otherwise
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.Lock

inline fun Lock.use(f: () -> Unit) {
    lock()
    try {
        f()
    } finally {
        unlock()
    }
}

inline fun Lock.useQuiet(f: () -> Unit): Boolean {
    try {
        lock()
        try {
            f()
        } finally {
            unlock()
        }
        return true
    } catch (ignore: InterruptedException) {
        return false
    }
}

inline fun <T>Lock.take(f: () -> T): T {
    lock()
    try {
        return f()
    } finally {
        unlock()
    }
}

inline fun Lock.use(time: Long, unit: TimeUnit, f: () -> Unit): Boolean {
    // tryLock can still throw InterruptedException while it waits.
    if (tryLock(time, unit)) {
        try {
            f()
        } finally {
            unlock()
        }
        return true
    }
    return false
}

fun AtomicInteger.delegate() = AtomicIntegerDelegate(this)

var AtomicBoolean.value: Boolean
    get() = get()
    set(value) = set(value)

/**
 * Example: with the flag false, checkFlip(false) sets it to true, runs doF and resets it to false.
 * A concurrent checkFlip(false) sees true and returns Otherwise(false).
 */
inline fun AtomicBoolean.checkFlip(condition: Boolean, doF: () -> Unit): Otherwise {
    // The check and the flip are one atomic step, so only one caller runs doF at a time.
    val success = if (compareAndSet(condition, !condition)) {
        try {
            doF()
        } finally {
            set(condition)
        }
        true
    } else {
        false
    }
    return Otherwise(success)
}
