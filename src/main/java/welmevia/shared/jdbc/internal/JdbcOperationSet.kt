/*
 * Keeps a registry of started operation runners keyed by runner id, every access locking on the
 * map itself. run builds a runner from the shared connection factory, registers it and starts it;
 * getRunner refreshes its access time; removeRunner cancels it. An hourly timer drops runners not
 * accessed for over an hour.
 */
package welmevia.shared.jdbc.internal

import welmevia.shared.date.extensions.age
import welmevia.shared.event.OnEvent
import welmevia.shared.event.OnEventTimer
import welmevia.shared.util.FactorySource
import welmevia.shared.util.TimeDelta

@OnEvent
class JdbcOperationSet(
        val factory: FactorySource<JdbcConnection>
) {
    val runners = hashMapOf<Int, JdbcOperationRunner>()

    fun run(op: JdbcOperation, spec: JdbcOperationSpec): JdbcOperationRunner {
        // Creating, registering and starting all happen under one lock, so the runner is in the
        // map before start is called.
        synchronized(runners) {
            val runner = JdbcOperationRunner(factory, op, spec)

            runners[runner.id] = runner

            runner.start()
            return runner
        }
    }

    fun getRunner(id: Int): JdbcOperationRunner? {
        return synchronized(runners) { runners[id]?.apply { updateAccess() } }
    }

    fun removeRunner(id: Int): JdbcOperationRunner? {
        // The runner leaves the map under the lock, but cancel is called after the lock is
        // released.
        return synchronized(runners) { runners.remove(id) }?.apply { cancel() }
    }

    fun listRunners(): List<JdbcOperationRunner> {
        return synchronized(runners) {
            // The snapshot is copied under the lock and sorted outside it, so sorting never blocks
            // other callers.
            runners.values.toList()
        }.sortedBy { it.id }
    }

    @OnEventTimer("@hourly")
    fun cleanupOldQueryies() {
        synchronized(runners) {
            // Age is measured from lastAccessed, which getRunner refreshes, so a runner polled
            // within the hour survives.
            runners.values.removeAll { it.lastAccessed.age() > TimeDelta.hours(1) }
        }
    }
}
