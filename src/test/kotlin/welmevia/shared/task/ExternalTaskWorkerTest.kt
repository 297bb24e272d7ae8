/*
 * Runs an external task from start to finish. The executor sends a Resize request; an
 * ExternalTaskWorkerPool takes it off the external queue and calls its TaskExternalMethod; the
 * returned value then goes to the task "jobs.resized", which the ordinary workers run. Resized
 * puts each value it receives into a blocking queue so the test can wait for it.
 */
package welmevia.shared.task

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import welmevia.shared.queue.SQueueLocator
import welmevia.shared.serialization.Serialize
import welmevia.shared.serialization.SerializeProp
import welmevia.shared.util.ContextPath
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@Serialize
@TaskExternal("ext.resize")
class Resize(@param:SerializeProp("width") val width: Int) {
    /**
     * run doubles width, and TaskExternalMethod sends the result to jobs.resized, so Resize(320)
     * reaches Resized as 640.
     */
    @TaskExternalMethod("jobs.resized")
    fun run(): Int = width * 2
}

class Resized {
    val results = LinkedBlockingQueue<Int>()

    @Task("jobs.resized") fun resized(width: Int): Int = width.also { results += it }
}

class ExternalTaskWorkerTest {
    @Test
    fun `an external task request is run by the worker and its result goes to the result task`() {
        val resized = Resized()
        val f = TaskFixture(TaskFixture.hsql("external"), resized)
        f.externalRegistry.register(Resize::class.java)
        f.executor.send(ContextPath("image", "9"), Resize(320))

        val external = ExternalTaskWorkerPool(1, f.externalRegistry, f.externalQueue,
            SQueueLocator.from(f.queueLocator, f.transformer, TaskRequest::class.java))
        val workers = f.workers(1)
        external.start()
        workers.startWorkerThreads()
        try {
            // poll waits up to 20 seconds and returns null on timeout, which fails the assertion
            // instead of hanging the test.
            assertEquals(640, resized.results.poll(20, TimeUnit.SECONDS))
        } finally {
            // Both pools are stopped in finally so their threads do not outlive a failed
            // assertion.
            external.stop()
            workers.shutdownWorkerThreads()
        }
    }
}
