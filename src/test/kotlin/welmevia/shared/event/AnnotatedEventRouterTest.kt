/*
 * Tests event routing through annotated listener methods chosen by topic, payload type and
 * predicate, and through a timer method. It also checks that a global router listener can rewrite
 * a handler's result. The annotated router gets a task registry and an executor, which serve its
 * timers, and each test shuts its router down in finally.
 */
package welmevia.shared.event

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import welmevia.shared.task.TaskExecutor
import welmevia.shared.task.TaskRegistry
import welmevia.shared.transform.TransformDiContext
import welmevia.shared.util.InstanceFactory
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class Order(val id: String, val total: Int)

class OrderListener {
    val seen = CopyOnWriteArrayList<String>()
    val ticked = CountDownLatch(1)

    /**
     * Receives every Order on topic orders.
     */
    @OnEvent(Order::class) @OnEventTopic("orders")
    fun any(order: Order) { seen += "any:${order.id}" }

    /**
     * The predicate limits this method to orders with a total above 100; the Event parameter
     * supplies the topic.
     */
    @OnEvent(Order::class) @OnEventTopic("orders") @OnEventPredicate("total > 100")
    fun big(event: Event, order: Order) { seen += "big:${order.id}@${event.topic}" }

    /**
     * Listens for String payloads on either topic.
     */
    @OnEvent(String::class) @OnEventTopic("orders", "notes")
    fun note(text: String) { seen += "note:$text" }

    /**
     * Receives a Date each second; the latch records the first firing.
     */
    @OnEventTimer("1s")
    fun tick(time: Date) { ticked.countDown() }
}

class AnnotatedEventRouterTest {
    @Test
    fun `annotated listeners get only the events of their topic, type and predicate, and the timer fires`() {
        val router = AnnotatedEventRouter(TaskRegistry(TransformDiContext.LOCATOR), InstanceFactory(TaskExecutor(null, null)))
        val listener = OrderListener()
        router.registerAnnotatedListener(OrderListener::class.java, InstanceFactory(listener))
        try {
            router.sendEvent("orders", Order("a", 50))
            router.sendEvent("orders", Order("b", 500))
            // No method listens on returns, so order c is never seen.
            router.sendEvent("returns", Order("c", 900))
            router.sendEvent("notes", "hello")
            // The list is sorted because the delivery order across methods is not checked.
            assertEquals(listOf("any:a", "any:b", "big:b@orders", "note:hello"), listener.seen.sorted())
            assertTrue(listener.ticked.await(5, TimeUnit.SECONDS))
        } finally {
            router.shutdown()
        }
    }

    @Test
    fun `a router listener's rewritten result reaches the caller`() {
        val router = EventRouter()
        router.registerListener("orders", Order::class.java, EventListener { "handled" })
        router.addListenerGlobal(object : AbstractEventRouterListener() {
            override fun onEventAfterHandled(event: Event, listener: EventListener, result: Any?): Any? = "$result+rewritten"
        })
        try {
            // sendEvent returns one result per listener, after the global listener has rewritten
            // it.
            assertEquals(listOf<Any?>("handled+rewritten"), router.sendEvent("orders", Order("a", 50)))
        } finally {
            router.shutdown()
        }
    }
}
