package welmevia.shared.task

import welmevia.shared.concurrent.AtomicIntegerCycle
import welmevia.shared.kotlin.extensions.threadLocal
import welmevia.shared.string.extensions.head
import welmevia.shared.string.extensions.tail
import welmevia.shared.transform.Value
import welmevia.shared.util.ContextPath
import welmevia.shared.util.DateUtil

import java.io.Serializable
import java.util.Date
import java.util.LinkedList

@Value
data class TaskRunId(@Value val value: String) : Serializable, Comparable<TaskRunId> {


    fun isEmpty(): Boolean {
        return value.length == 0
    }

    fun isV1(): Boolean {
        val typeVersion = typeVersion
        when (typeVersion) {
            "s", "u" -> return true
            else -> return false
        }
    }

    val typeVersion: String
        get() {
            return value.head(":")
        }

    val brand: String
        get() {
            val typeVersion = typeVersion
            when (typeVersion) {
                "s2", "u2" -> return value.tail(":", 1).head(":", 1)
                else -> return ""
            }
        }

    val taskName: String
        get() {
            val typeVersion = typeVersion
            when (typeVersion) {
                "s2", "u2" -> return value.tail(":", 2).head(":", 1)
                "s", "u" -> return value.tail(":", 1).head(":")
                else -> return ""
            }
        }

    val hostName: String
        get() = value.tail("@") ?: ""

    val displayString: String
        get() {
            try {
                val typeVersion = typeVersion
                when (typeVersion) {
                    "s" -> {
                        val host = value.tail("@", -1, false).toString()
                        val localId = value.head("@", -1, true).tail(":", -1, true).toString()
                        val dateStr = value.head("@", -1, true).tail(":", -2, true).head(":", 1, true).toString()
                        val date = Date(dateStr.toLong())

                        return DateUtil.toStringDateOnlyCompact(date) + "." + localId + "-" + host
                    }
                    "u", "s2", "u2" -> return value
                    else -> return value
                }
            } catch (ex: RuntimeException) {
                return value
            }

        }

    override fun toString(): String {
        return value
    }

    /**
     * Plain string order, so counters compare by text: "s2:b:t:10:…" sorts before "s2:b:t:9:…"
     * because '1' < '9'.
     */
    override fun compareTo(other: TaskRunId): Int {
        return this.value.compareTo(other.value)
    }

    fun onRunStart() {
        threadLocal.get().push(this)
    }

    fun onRunEnd() {
        // Calls must pair with onRunStart on the same thread. Popping an empty stack throws
        // NoSuchElementException, and a skipped call leaves a stale id for forThread.
        threadLocal.get().pop()
    }

    companion object {

        private val counter = AtomicIntegerCycle(0)


        /**
         * Each thread keeps its own stack, so nested runs on one thread never see another thread's
         * ids.
         */
        private val threadLocal: ThreadLocal<LinkedList<TaskRunId>> = threadLocal { LinkedList<TaskRunId>() }

        @JvmField
        val NULL = TaskRunId("")

        /**
         * Creates a new sequential run id of the form
         * `s2:brand:taskName:counter:millis@hostbase`.
         * @param brand    brand of the task
         * @param taskName   task name
         * @param hostbase suffix identifying the host
         * @return a new instance of [TaskRunId]
         */
        @JvmStatic
        fun newInstance(brand: String, taskName: String, hostbase: String): TaskRunId {
            val value = "s2:" + brand + ':'.toString() + taskName + ':'.toString() + counter.next() + ':'.toString() + System.currentTimeMillis() + '@'.toString() + hostbase
            return TaskRunId(value)
        }

        /**
         * Creates a run id derived from the context path of the task, of the form
         * `u2:brand:taskName:contextPath`, so the same task always gets the same id.
         * @param brand    brand of the task
         * @param taskName   task name
         * @param contextPath context path of the task
         * @return a new instance of [TaskRunId]
         */
        @JvmStatic
        fun newUnique(brand: String, taskName: String, contextPath: ContextPath): TaskRunId {
            val value = "u2:" + brand + ':'.toString() + taskName + ':'.toString() + contextPath
            return TaskRunId(value)
        }

        /**
         * Retrieves the outermost task run id currently running on this thread,
         * or null if there is none.
         */
        @JvmStatic
        fun forThread(): TaskRunId? {
            // push puts the newest id at the head, so the last element is the first run started on
            // this thread; an inner run's id would be first().
            return threadLocal.get().lastOrNull()
        }
    }
}
