/*
 * Keeps, per thread, a stack of the task runs nested on it. beforeTask pushes a context pairing
 * the DAO with the run context, afterTask pops it, and getCurrent returns the innermost one or
 * null. Calls must be balanced: an afterTask with no matching beforeTask fails on the empty list.
 */
package welmevia.shared.task

import welmevia.shared.kotlin.extensions.threadLocal
import java.util.LinkedList

/**
 * Per-thread stack of the task runs currently executing on this thread.
 */
data class TaskRunThreadContext(val taskRunDao: TaskRunDao, val runContext: TaskRunContext) {

  val taskRunId: TaskRunId
    get() = runContext.taskRunId

  companion object {

    /**
     * Each thread sees only its own list, so runs on other threads never show up here.
     */
    private val localContext: ThreadLocal<LinkedList<TaskRunThreadContext>> = threadLocal { LinkedList() }

    @JvmStatic
    fun beforeTask(taskRunDao: TaskRunDao, runContext: TaskRunContext) {
      localContext.get().addLast(TaskRunThreadContext(taskRunDao, runContext))
    }

    @JvmStatic
    fun afterTask() {
      localContext.get().removeLast()
    }

    @JvmStatic
    fun getCurrent(): TaskRunThreadContext? {
      return localContext.get().let {
        // The last element is the most recently started run, the innermost one.
        return@let if (it.isNotEmpty()) {
          it.last!!
        }
        else {
          null
        }
      }
    }
  }
}
