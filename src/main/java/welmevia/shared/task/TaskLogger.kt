/*
 * Sends log messages to the task run bound to the current thread through its DAO, or to a log4j
 * logger when no run is bound. Task entries carry the run's id, host and attempt, the exception's
 * stack text and the call site taken from the thread's stack.
 */
package welmevia.shared.task

import welmevia.shared.reflect.ReflectUtil

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

import org.apache.log4j.Logger

object TaskLogger {
    @JvmStatic
    val logger: Logger = Logger.getLogger(TaskLogger::class.java)

    @JvmStatic
    @JvmOverloads
    fun logNoTrace(message: String? = null, ex: Throwable? = null) {
        // Passing -1 skips the stack lookup entirely, so entries from here get an empty
        // trace.
        log(message, ex, -1)
    }

    @JvmStatic
    @JvmOverloads
    fun log(message: String? = null, ex: Throwable? = null, skipCallLevels: Int = 0) {
        val currentTaskContext = TaskRunThreadContext.getCurrent()
        if (currentTaskContext != null) {
            val (dao, context) = currentTaskContext
            // A negative level disables the call-site lookup
            val trace = if (skipCallLevels >= 0) Thread.currentThread().stackTrace.getOrNull(3 + skipCallLevels) else null
            // The call site is written as class.method#line, or as an empty string when the lookup
            // was skipped or getOrNull found the stack too short.
            dao.addLog(TaskRunLogEntry(
                taskRunId = context.taskRunId,
                runHost = context.runHost,
                runAttempt = context.runAttempt,
                message = message,
                exception = ex?.let { ReflectUtil.toStringStackTrace(it, 4) },
                trace = if (trace != null) "${trace.className}.${trace.methodName}#${trace.lineNumber}" else ""
            ))
        } else {
            // Without a task context the message goes out at warn level, and no call site is
            // recorded.
            logger.warn(message, ex)
        }
    }
}
