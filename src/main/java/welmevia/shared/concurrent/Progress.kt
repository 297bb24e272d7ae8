/*
 * Thread-safe tally of successes and failures against a total, with completion, percentage and
 * last-exception tracking. Counts live in atomics. Until a total is assigned, each success or
 * failure raises the total to the completed count, and isDone relies on the complete() flag rather
 * than on the counts. Exceptions are grouped in a Counter under a key built from the class name
 * and a shortened message.
 */
package welmevia.shared.concurrent

import welmevia.shared.collection.Counter
import welmevia.shared.string.extensions.append
import welmevia.shared.string.extensions.head
import welmevia.shared.string.extensions.tail
import java.util.concurrent.atomic.AtomicInteger

open class Progress(val name: String) {

    @Volatile
    private var done: Boolean = false

    @Volatile
    private var loaded: Boolean = false

    private val totalAtomic = AtomicInteger(0)
    private val successAtomic = AtomicInteger(0)
    private val failureAtomic = AtomicInteger(0)

    @Volatile
    var result: Any? = null

    var totalCount: Int
        get() = totalAtomic.get()
        set(value) {
            // Marks the total as known, which switches isDone to comparing counts and stops
            // checkTotalCount from adjusting the total.
            loaded = true
            totalAtomic.set(value)
        }

    var successCount: Int
        get() = successAtomic.get()
        set(value) {
            successAtomic.set(value)
            checkTotalCount()
        }

    var failureCount: Int
        get() = failureAtomic.get()
        set(value) {
            failureAtomic.set(value)
            checkTotalCount()
        }

    val completedCount: Int
        get() = this.successCount + this.failureCount

    val incompleteCount: Int
        get() = this.totalCount - (this.successCount + this.failureCount)

    /**
     * Before a total is set, the total is raised to match completed. That assignment bypasses
     * the setter, so it does not mark the total loaded.
     */
    private fun checkTotalCount(): Unit {
        if (!loaded) {
            // The lock makes the compare-and-raise step atomic among concurrent callers of this
            // method.
            synchronized(this) {
                if (this.successCount + this.failureCount > this.totalCount) {
                    totalAtomic.set(this.successCount + this.failureCount)
                }
            }
        }
    }

    fun success() {
        successAtomic.incrementAndGet()
        checkTotalCount()
    }

    fun failure() {
        failureAtomic.incrementAndGet()
        checkTotalCount()
    }

    fun failRemaining() = run {
        val remaining = totalCount - completedCount
        // Adds what is left to failures, so completed then equals total; e.g. total 10 with 7
        // completed adds 3 to failureCount.
        failureCount += remaining
    }

    @Volatile
    var exception: Exception? = null
        private set

    val exceptionCounter = Counter()

    fun exception(ex: Exception): Unit {
        failure()
        setLastException(ex)
    }

    fun setLastException(ex: Exception): Unit {
        val message = ex.message?.trim() ?: ""
        // Picks how the message is reduced for the grouping key: parenthesised messages get
        // '(...)' between their head and tail parts, colon messages keep only the head, and others
        // stay whole. An absent message becomes empty.
        val subject = when {
            message.contains('(') -> "${message.head("(")}(...)${message.tail(")")}"
            message.contains(':') -> message.head(":")
            else -> message
        }
        val key = ex.javaClass.simpleName.append(": ", subject)
        exceptionCounter.increment(key)
        this.exception = ex
    }

    fun hasException() = this.exception != null

    val percentages
        get() = ProgressPercentages(this.successCount, this.failureCount, this.totalCount)

    @Volatile
    var isStopping: Boolean = false
        private set

    fun complete(): Unit {
        this.done = true
    }

    fun isDone(): Boolean = when {
        // With a known total, done means every item has been counted; otherwise it waits for
        // complete().
        loaded -> incompleteCount <= 0
        else -> done
    }

    val percentageDone: Int
        get() = when {
            totalCount <= 0 -> 0
            else -> (100 * (successCount + failureCount) / (totalCount * 1.0)).toInt()
        }

    override fun toString(): String {
        return String.format("%s(%s%%)", name, percentageDone)
    }

    fun successCountString(): String {
        return "Total: $totalCount (Success: $successCount / Failure: $failureCount)"
    }

    fun stop() {
        this.isStopping = true
    }

    constructor(name: String, result: Any) : this(name) {
        this.result = result
    }

}
