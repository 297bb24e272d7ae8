/*
 * Small concurrency helpers. They give AtomicBoolean a value property and run a read-modify-write
 * on a Var under that Var's own monitor. They also wrap the BlockingQueue take, poll and offer
 * calls so that an interrupt gives null or false instead of throwing.
 */
package welmevia.downloader.util

import welmevia.shared.kotlin.extensions.Var

import java.util.concurrent.BlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

var AtomicBoolean.value:Boolean
    get() { return get() }
    set(value) {set(value)}

fun<T:Any> Var<T>.setLocked(f:(T)->T) {
    // Only updates that also go through setLocked on the same object are serialized; a plain value
    // assignment elsewhere can interleave.
    synchronized(this) {
        value = f(value)
    }
}
fun Var<Int>.increase() {
    setLocked { it + 1 }
}
fun Var<Int>.decrease() {
    setLocked { it - 1 }
}




fun<T> BlockingQueue<T>.takeBlockingSafe():T? {
    return try {
        this.take()
    } catch (ignore:InterruptedException) {
        null
    }
}
/**
 * Null here means either that the timeout ran out or that the thread was interrupted.
 */
fun<T> BlockingQueue<T>.takeBlockingSafe(mills:Long):T? {
    return try {
        this.poll(mills, TimeUnit.MILLISECONDS)
    } catch (ignore:InterruptedException) {
        null
    }
}


fun<T> BlockingQueue<T>.offerBlockingSafe(item:T):Boolean {
    return try {
        this.offer(item)
    } catch (ignore:InterruptedException) {
        false
    }
}
fun<T> BlockingQueue<T>.offerBlockingSafe(item:T, mills:Long):Boolean {
    return try {
        this.offer(item,mills,TimeUnit.MILLISECONDS)
    } catch (ignore:InterruptedException) {
        false
    }
}
