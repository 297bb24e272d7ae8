/*
 * Turns an operation's queued rows into a result whose shape each implementation chooses.
 */
package welmevia.shared.jdbc.internal

import java.util.concurrent.BlockingQueue

interface JdbcOperationAggregate {
    fun getResults(queue: BlockingQueue<Map<String, Any?>>): Any
}
