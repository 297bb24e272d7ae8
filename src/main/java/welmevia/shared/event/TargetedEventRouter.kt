/*
 * Stores one-shot reroutes in a database table. When an event with a stored topic and serialized
 * payload arrives, a different stored event is sent and its row is deleted. registerAllowedTrigger
 * must first be called for each topic and payload class. onEventTrigger inserts rows, and
 * getListeners matches incoming events by topic and exact serialized payload. Each EventRerouter
 * sends its stored event and then deletes its own row.
 */
package welmevia.shared.event

import welmevia.shared.jdbc.orm.DbBuilder
import welmevia.shared.jdbc.orm.DbSession
import welmevia.shared.util.FactorySource
import welmevia.shared.util.FatalException

import java.util.Date
import java.util.LinkedList

class TargetedEventRouter(
    val dbSource: FactorySource<DbSession>,
    table: String,
    val serializer: EventPayloadSerializer
): EventListenerStore {
    private val mapping = Mapping(table)
    /**
     * Matching uses the payload's exact runtime class, so a subclass of a registered type is not
     * allowed.
     */
    val allowedTriggers = HashSet<Pair<String, Class<*>>>(3)

    fun registerAllowedTrigger(topic: String, type: Class<*>) {
        allowedTriggers.add(Pair(topic, type))
    }

    fun onEventTrigger(onPayload: Any, onTopic: String, triggerTopic: String) {
        // The short form reuses the watched payload as the payload that gets sent.
        onEventTrigger(onTopic, onPayload, triggerTopic, onPayload)
    }
    // stores a pending reroute: when onTopic/onPayload is seen, triggerTopic/triggerPayload is sent once
    fun onEventTrigger(onTopic: String, onPayload: Any, triggerTopic: String, triggerPayload: Any) {
        if (!allowedTriggers.contains(Pair(onTopic, onPayload.javaClass))) {
            throw FatalException("$onTopic:<${onPayload.javaClass.simpleName}> not allowed, must registered with ${javaClass.simpleName}")
        }
        dbSource.open("event.router.query").use {
            val insert = it.instance.insert(mapping.table)
            insert[mapping.onTopic] = onTopic
            // Payloads are stored serialized, and getListeners later compares this exact string,
            // so the serializer must produce the same text for equal payloads.
            insert[mapping.onPayload] = serializer.serialize(onPayload)
            insert[mapping.triggerTopic] = triggerTopic
            insert[mapping.triggerPayload] = serializer.serialize(triggerPayload)
            insert[mapping.created] = Date()
            insert.executeAndClose()
        }
    }

    override fun getListeners(sender: EventSender, event: Event): List<EventListener> {
        if (!allowedTriggers.contains(Pair(event.topic, event.payload.javaClass))) {
            return emptyList()
        }
        // A payload that fails to serialize, or serializes to null, matches nothing.
        val payloadData = try {
            serializer.serialize(event.payload)
        } catch (ex: Exception) {
            null
        } ?: return emptyList()

        val list = LinkedList<EventListener>()
        dbSource.open("event.router.query").use {
            val query = it.instance.query(mapping.table)
            query.columns(mapping.table)
            query.whereEquals(mapping.onPayload, payloadData)
            query.whereEquals(mapping.onTopic, event.topic)
            while (query.moveToNext()) {
                // Each matching row becomes its own rerouter, so duplicate registrations send the
                // event once per row.
                val rerouteId = query[mapping.id, String::class.java]
                val targetData = query[mapping.triggerPayload, String::class.java]
                val targetObj = serializer.deserialize(targetData)
                val targetTopic = query[mapping.triggerTopic, String::class.java]
                list.add(EventRerouter(
                    sender, rerouteId,
                    targetTopic,
                    targetObj
                ))
            }
        }
        return list
    }

    /**
     * It is an inner class so it can reach the router's dbSource and mapping to delete its row.
     */
    inner class EventRerouter(
        val sender: EventSender,
        val id: String,
        val topic: String,
        val payload: Any
    ): EventListener {
        override fun onEvent(event: Event): Any? {
            // The event is sent before the row is deleted; if sending throws, the row stays and
            // fires again on the next match.
            sender.sendEvent(topic, payload)
            dbSource.open("event.router.delete").use {
                it.instance.delete(mapping.table).whereEquals(mapping.id, id).executeAndClose()
            }
            return null
        }

        override fun toString(): String {
            return  "EventRerouter($topic:$payload [${payload.javaClass.simpleName}])"
        }
    }



    private class Mapping(tableName: String) {
        val table = DbBuilder.table(tableName)
        val id = DbBuilder.column(table, "id")
        val onTopic = DbBuilder.column(table, "onTopic")
        val onPayload = DbBuilder.column(table, "onPayload")
        val triggerTopic = DbBuilder.column(table, "triggerTopic")
        val triggerPayload = DbBuilder.column(table, "triggerPayload")
        val created = DbBuilder.column(table, "created")
    }
}
