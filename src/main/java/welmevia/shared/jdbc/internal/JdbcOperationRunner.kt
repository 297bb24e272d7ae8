/*
 * Runs a JdbcOperation with a connection opened from a FactorySource. Rows flow through a queue
 * that spec.aggregate turns into results. The connection's read-only flag follows spec during the
 * run and is restored afterwards. An exception is stored rather than thrown. Completion sets done
 * under the lock and signals waitForDone, and cancel interrupts the active connection.
 */
package welmevia.shared.jdbc.internal

import welmevia.shared.util.FactorySource
import welmevia.shared.util.TimeDelta
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class JdbcOperationRunner(
    val connectionSource: FactorySource<JdbcConnection>,
    val operation: JdbcOperation,
    val spec: JdbcOperationSpec
) : Runnable {

    companion object {
        var nextId: Int = 0
    }

    val id: Int = nextId++
    val created = Date()
    var lastAccessed = Date()

    fun updateAccess(): JdbcOperationRunner {
        lastAccessed = Date()
        return this
    }

    override fun toString(): String = "$operation"

    private val done = AtomicBoolean(false)
    val isDone
        get() = done.get()

    val queue = LinkedBlockingQueue<Map<String, Any?>>()

    var exception: Exception? = null

    var connection: JdbcConnection? = null

    /**
     * Each read drains the queue through the aggregate, so reading while the operation runs gives
     * partial results.
     */
    val results: Any?
        get() = spec.aggregate.getResults(queue)

    var thread: Thread? = null

    fun start(): JdbcOperationRunner {
        // A second call does nothing, so start launches the operation at most once.
        if (this.thread != null) {
            return this
        }

        val thread = Thread(this, "jdbc-op($operation)")
        this.thread = thread
        thread.start()
        return this
    }

    val lock = ReentrantLock()
    val doneCondition = lock.newCondition()

    fun waitForDone(time: TimeDelta): Boolean = lock.withLock {
        // Checking done under the lock means a signal sent before await cannot be missed. The
        // result is false if time runs out first.
        if (done.get()) {
            return true
        }
        doneCondition.await(time.timeUnitQuantity, time.timeUnit)
        done.get()
    }

    override fun run() {
        try {
            val factory = connectionSource.open(javaClass.simpleName)
            var wasReadOnly = false
            try {
                val connection = factory.instance
                this.connection = connection
                wasReadOnly = connection.isReadOnly
                connection.isReadOnly = spec.readOnly
                operation.run(
                    connection, queue
                )
            } finally {
                // If obtaining the connection threw, this.connection is null and the restore is
                // skipped.
                this.connection?.isReadOnly = wasReadOnly
                this.connection = null
                factory.close()
            }
        } catch (ex: Exception) {
            exception = ex
        } finally {
            // This runs on success and on failure, so waiters always wake.
            lock.withLock {
                done.set(true)
                doneCondition.signalAll()
            }
        }
    }

    fun list(): Any? {
        // Runs on the caller's thread and blocks until the operation finishes.
        run()
        return this.results
    }

    fun cancel() {
        // Does nothing when no connection is active.
        connection?.interrupt()
    }
}
