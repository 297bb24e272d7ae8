/*
 * Checks the log4j appenders: immediate and delayed buffering per queue name, a level threshold,
 * appenders that act only on the logging thread, and DI-registered optional appenders added to the
 * root logger. Collected records each batch of messages it is handed, and Optional reports a fixed
 * enabled state. In both tests a PropertySetterAppender is added before the buffering appenders,
 * so it tags each event with a queue name before they see it.
 */
package welmevia.shared.logging

import org.apache.log4j.Level
import org.apache.log4j.Logger
import org.apache.log4j.spi.LoggingEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import welmevia.shared.di.MutableDiContext
import welmevia.shared.transform.TransformDiContext
import welmevia.shared.util.TimeDelta
import kotlin.concurrent.thread

class LoggingTest {
    /**
     * Each processEvents call adds one batch, so the tests can check how events were grouped.
     */
    class Collected(frequency: TimeDelta, queue: String) : DelayedBufferAppender(frequency, queue) {
        val batches = mutableListOf<List<String>>()
        override fun processEvents(events: List<LoggingEvent>) { batches += events.map { "${it.message}" } }
    }

    class Optional(private val enabled: Boolean) : EventListAppender(), OptionalAppender {
        override fun isEnabled() = enabled
    }

    @Test
    fun `appenders collect what is logged`() {
        // With additivity off, events from this logger do not also reach the root logger's
        // appenders.
        val log = Logger.getLogger("logging-test").apply { additivity = false }
        val direct = Collected(TimeDelta(0), "audit")
        val delayed = Collected(TimeDelta.minutes(10), "audit")
        val warnings = EventListAppender().apply { setLevel(Level.WARN) }
        val perThread = ThreadLocalAppender()
        val mine = EventListAppender()
        perThread.addAppender(mine)
        listOf(PropertySetterAppender().setProperty(DelayedBufferAppender.PROPERTY_QUEUE_NAME, "audit"),
            direct, delayed, warnings, perThread).forEach { log.addAppender(it) }

        log.info("one")
        log.warn("two")
        // The event from another thread reaches the buffering appenders but not the thread-local
        // one, whose list below lacks it.
        thread { log.error("elsewhere") }.join()
        // With a zero frequency, each event is processed at once as its own batch.
        assertEquals(listOf(listOf("one"), listOf("two"), listOf("elsewhere")), direct.batches)
        assertEquals(listOf<List<String>>(), delayed.batches)
        // The flush marker releases the three buffered events as one batch and is not included in
        // that batch.
        log.info(DelayedBufferAppender.FLUSH_LOG_QUEUE)
        assertEquals(listOf(listOf("one", "two", "elsewhere")), delayed.batches)
        delayed.close()
        // The WARN threshold keeps only the warning and the error.
        assertEquals(listOf("two", "elsewhere"), warnings.events.map { it.message })
        assertEquals(listOf("one", "two", DelayedBufferAppender.FLUSH_LOG_QUEUE), mine.events.map { it.message })

        val di = MutableDiContext(LoggingTest::class.java, TransformDiContext.build("logging-test"))
        val on = Optional(true)
        val off = Optional(false)
        listOf(on, off).forEach { di.registerInstance(it) }
        // The test expects events to reach only the enabled Optional.
        Log4JDiContext.addDiContextAppenders(di.newSession(LoggingTest::class.java))
        Logger.getLogger("logging-test-root").info("to root")
        // Both are removed from the root logger so that later root logging does not go to them.
        listOf(on, off).forEach { Logger.getRootLogger().removeAppender(it) }
        assertEquals(listOf("to root"), on.events.map { it.message })
        assertTrue(off.events.isEmpty())
    }

    @Test
    fun `events of another queue are left out, and thread appenders are removed by their index`() {
        val log = Logger.getLogger("logging-queues").apply { additivity = false }
        val audit = Collected(TimeDelta(0), "audit")
        val perThread = ThreadLocalAppender()
        val (a, b) = EventListAppender() to EventListAppender()
        perThread.addAppender(a)
        perThread.addAppender(b)
        // Index 0 is a, the first one added, so only b receives the event.
        perThread.removeAppender(0)
        // The events are tagged with the billing queue, so audit, which buffers the audit queue,
        // gets no batch.
        listOf(PropertySetterAppender().setProperty(DelayedBufferAppender.PROPERTY_QUEUE_NAME, "billing"), audit, perThread)
            .forEach { log.addAppender(it) }
        log.info("bill")
        assertTrue(audit.batches.isEmpty())
        assertEquals(0, a.events.size)
        assertEquals(1, b.events.size)
    }
}
