/*
 * Counts how often each value occurs in each column across queued rows, keeping columns in
 * first-seen order and values sorted.
 */
package welmevia.shared.jdbc.internal

import java.util.LinkedHashMap
import java.util.TreeMap
import java.util.concurrent.BlockingQueue

class JdbcOpSumValuesAggregate : JdbcOperationAggregate {

    val data = LinkedHashMap<String, MutableMap<String, Int>>(10)

    override fun getResults(queue: BlockingQueue<Map<String, Any?>>): Map<String, Map<String, Int>> {
        while (true) {
            // poll returns null once the queue is empty. Counts persist in data across calls.
            val item = queue.poll() ?: return data
            for ((column, v) in item.entries) {
                val dataColumn = data.getOrPut(column) {
                    TreeMap<String, Int>()
                }
                // Values are keyed by their string form, with null under "NULL". For example, rows
                // {a=1}, {a=1} and {a=null} give a={1=2, NULL=1}.
                val value = v?.toString() ?: "NULL"
                val valueCount = dataColumn.getOrPut(value) {
                    0
                }
                dataColumn[value] = valueCount + 1
            }
        }
    }
}
