/*
 * Drains queued rows into one retained list, so repeated calls accumulate and return the same
 * list.
 */
package welmevia.shared.jdbc.internal

import java.util.LinkedList
import java.util.concurrent.BlockingQueue

class JdbcOpListAggregate : JdbcOperationAggregate {
    val list = LinkedList<Map<String, Any?>>()
    override fun getResults(queue: BlockingQueue<Map<String, Any?>>): List<Map<String, Any?>> {
        queue.drainTo(list)
        return list
    }
}
