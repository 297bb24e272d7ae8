/*
 * Drives the executor, queues and worker threads through TaskFixture, using Jobs as the task
 * implementation. Jobs has one task that succeeds, one that fails once and then succeeds, several
 * that fail, and one assigned to a LOW queue. runJobs holds a single scenario shared by an HSQLDB
 * store and a PostgreSQL store; each store supplies its own SQL to push a run's lastRun into the
 * past. The other two tests call runInCaller(true) to check the retry limits and how priority
 * picks the high or low queue.
 */
package welmevia.shared.task

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import welmevia.shared.jdbc.orm.DbSessionSource
import welmevia.shared.util.ContextPath
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

class Jobs {
    /**
     * Counts calls across attempts. Only the first call throws, so the second attempt returns n *
     * 2.
     */
    val flakyCalls = AtomicInteger()

    @Task("jobs.add") fun add(a: Int, b: Int): Int = a + b

    @Task("jobs.flaky") fun flaky(n: Int): Int {
        if (flakyCalls.incrementAndGet() == 1) throw IOException("try again")
        return n * 2
    }

    /**
     * TaskFatalException ends the run after one attempt, whereas the IOException thrown by failing
     * is retried until maxAttempts is reached.
     */
    @Task("jobs.broken") fun broken(n: Int): Int = throw TaskFatalException("never works")

    @Task("jobs.failing") fun failing(n: Int): Int = throw IOException("down")

    /**
     * TaskFatal marks IllegalStateException as fatal for this task, so strict fails after a single
     * attempt, as broken does.
     */
    @TaskFatal(IllegalStateException::class)
    @Task("jobs.strict") fun strict(n: Int): Int = throw IllegalStateException("bad state")

    /**
     * Puts report on the "main" queue at LOW priority. The priority test uses it as the run whose
     * message lands on the wrong queue.
     */
    @TaskQueue("main", priority = TaskPriority.LOW)
    @Task("jobs.report") fun report(n: Int): Int = n

    /**
     * Starts jobs.add(n, n) as a child run through the TaskCaller and returns the child's run id
     * string, which the priority test uses to look the child up.
     */
    @Task("jobs.parent") fun parent(caller: TaskCaller, n: Int): String =
        caller.newTask().context(ContextPath("order", "child")).task("jobs.add").invoke(n, n).taskRunId.value
}

class TaskQueueWorkersTest {
    private val ctx = ContextPath("order", "7")

    /**
     * ageLastRun is the hook each store supplies. It receives the flaky run's id once that run is
     * queued again after its first failure.
     */
    private fun runJobs(db: DbSessionSource, ageLastRun: (TaskRunId) -> Unit) {
        val f = TaskFixture(db, Jobs())
        val add = f.executor.submit("jobs.add", ctx, 2, 3).taskRunId
        val flaky = f.executor.submit("jobs.flaky", ctx, 21).taskRunId
        val broken = f.executor.submit("jobs.broken", ctx, 1).taskRunId
        val pool = f.workers(2)
        pool.startWorkerThreads()
        try {
            // Expected outcomes: add(2, 3) returns 5; broken fails with a single attempt entry;
            // flaky returns 21 * 2 = 42 on its second attempt.
            assertEquals(5, f.awaitCompleted(add).returned)
            f.awaitCompleted(broken).let { assertEquals(TaskStatus.FAILURE, it.status); assertEquals(1, it.runAttemptEntries.size) }
            // After its failed first attempt the run is queued again; the worker waits TaskRun.RETRY_TIME
            // since that attempt, so the test moves the attempt into the past and frees the queue lock.
            val end = System.currentTimeMillis() + 10_000
            // Polls every 50 ms, for up to 10 seconds, until flaky's first attempt has been
            // recorded.
            while (f.dao.findById(flaky).runAttemptEntries.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
            assertEquals(TaskStatus.QUEUED, f.dao.findById(flaky).status)
            ageLastRun(flaky)
            f.rawQueues.values.forEach { it.expireTakenMessages() }
            f.awaitCompleted(flaky).let { assertEquals(42, it.returned); assertEquals(2, it.runAttemptEntries.size) }
        } finally {
            pool.shutdownWorkerThreads()
        }
    }

    /**
     * Subtracts five minutes from lastRun for the one matching row; use closes the connection
     * afterwards.
     */
    private fun ageLastRun(db: java.sql.Connection, id: TaskRunId) = db.use {
        it.prepareStatement("UPDATE task.taskruns SET lastRun = lastRun - INTERVAL '5' MINUTE WHERE taskRunId = ?")
            .apply { setString(1, id.value) }.executeUpdate()
    }

    @Test
    fun `queued tasks are run by the workers, retried after a recoverable failure and failed after a fatal one`() {
        // The in-memory HSQLDB URL uses the same name, "workers", that was given to
        // TaskFixture.hsql.
        runJobs(TaskFixture.hsql("workers")) { ageLastRun(java.sql.DriverManager.getConnection("jdbc:hsqldb:mem:workers", "sa", ""), it) }
    }

    @Test
    fun `the same jobs keep their runs in PostgreSQL`() {
        val db = TaskFixture.postgres()
        runJobs(db) { ageLastRun(TaskFixture.pgDataSource().connection, it) }
    }

    @Test
    fun `retry rules - a recoverable failure is retried up to the attempt limit, a declared or TaskFatal exception is not`() {
        val f = TaskFixture(TaskFixture.hsql("retry"), Jobs())
        // With runInCaller(true), each submit below is followed directly by findById, and the
        // assertions expect the run's final status at that point.
        f.executor.runInCaller(true)
        val failing = f.dao.findById(f.executor.submit("jobs.failing", ctx, 1).taskRunId)
        assertEquals(TaskStatus.FAILURE, failing.status)
        // A recoverable failure is retried until the number of attempt entries equals maxAttempts,
        // and only then does the run read FAILURE.
        assertEquals(failing.maxAttempts, failing.runAttemptEntries.size)
        for (name in listOf("jobs.strict", "jobs.broken")) {
            val run = f.dao.findById(f.executor.submit(name, ctx, 1).taskRunId)
            assertEquals(TaskStatus.FAILURE, run.status, name)
            assertEquals(1, run.runAttemptEntries.size, name)
        }
    }

    @Test
    fun `priority rules - queue by the task's priority, a child inherits its parent's, the worker moves low runs off the high queue`() {
        val f = TaskFixture(TaskFixture.hsql("priority"), Jobs())
        // The queue set holds a "-high" and a "-low" raw queue for the "main" queue.
        val high = f.rawQueues.getValue("main-high")
        val low = f.rawQueues.getValue("main-low")
        // A low run whose message reached the high queue is moved, not run.
        val report = f.executor.newTask().context(ContextPath("order", "8")).task("jobs.report").invoke(5).taskRunId
        // Puts the report id on the high queue by hand, alongside the message that invoke already
        // put on the low queue.
        high.addRaw(report.value)
        // A single TaskWorker in runOnceMode takes the high message once. Because report is LOW,
        // the run stays QUEUED, high ends up empty and low holds two messages: the one from invoke
        // and the moved one.
        TaskWorker("host1", f.invoker, welmevia.shared.util.InstanceFactory(f.dao), f.queueSet.getWorkerQueueSet("main"),
            welmevia.shared.concurrent.Breaker("main")).runOnceMode().run()
        assertEquals(TaskStatus.QUEUED, f.dao.findById(report).status)
        assertEquals(0, high.queueSize)
        assertEquals(2, low.queueSize)
        // Of these three submissions only the first goes to the high queue: report is LOW by its
        // TaskQueue, and priorityLow() overrides add's priority. So high holds 1 message and low
        // grows from 2 to 4.
        f.executor.submit("jobs.add", ctx, 1, 1)
        f.executor.submit("jobs.report", ctx, 1)
        f.executor.newTask().priorityLow().context(ctx).task("jobs.add").invoke(2, 2)
        assertEquals(1, high.queueSize)
        assertEquals(4, low.queueSize)

        f.executor.runInCaller(true)
        // The parent runs at LOW in the caller. Its child, started without a priority of its own,
        // comes back LOW with add(3, 3) = 6.
        val parent = f.executor.newTask().priorityLow().context(ctx).task("jobs.parent").invoke(3)
        val child = f.dao.findById(TaskRunId(f.dao.findById(parent.taskRunId).returned as String))
        assertEquals(TaskPriority.LOW, child.priority)
        assertEquals(6, child.returned)
        f.executor.runInCaller(false)

    }
}
