/*
 * Makes blocks of a task run execute once per run by keeping named savepoints through the current
 * run's DAO. guard runs its block only when no savepoint of that name exists, then stores a value
 * derived from the result. get reads a savepoint back as the requested type. All lookups go
 * through TaskRunThreadContext.getCurrent. Outside a task run, exists is false, get returns null
 * and set stores nothing, so guard then runs its block every time.
 */
package welmevia.shared.task

import welmevia.shared.dao.DaoIOException
import welmevia.shared.dao.DaoTransientException
import welmevia.shared.dao.DaoValueException
import welmevia.shared.event.CallResult
import welmevia.shared.node.SObjects
import welmevia.shared.task.TaskLogger.log
import welmevia.shared.transform.TransformException
import kotlin.reflect.KClass

/**
 * Static methods to guard blocks of code of the current task run: a guarded block runs only once per task run,
 * and its result is stored as a savepoint.
 */
object TaskSavePoint {

  @JvmStatic
  @Throws(DaoTransientException::class, DaoValueException::class)
  inline fun <T> guard(name: String, code: () -> T) {
    if (notExists(name)) {
      // Execute the guarded block
      val rawValue = code()

      // The stored value records only that the block ran and what it started. A CallResult with a
      // null taskId stores true, and a TaskFuture stores its taskRunId.
      val result = when (rawValue) {
        // set needs a non-null value, so an empty result is stored as true.
        null, Unit            -> true  // store true when it returns nothing
        is CallResult<*>      -> rawValue.taskId ?: true
        is TaskFuture<*>      -> rawValue.taskRunId
        else                  -> rawValue
      }
      set(name, result)

      log("TaskSavePoint($name)=$result", null, 1)
    }
    else {
      log("TaskSavePoint($name) SKIPPED", null, 1)
    }
  }

  @JvmStatic
  @Throws(DaoIOException::class)
  fun notExists(point: String): Boolean = !exists(point)

  @JvmStatic
  @Throws(DaoIOException::class)
  fun exists(point: String): Boolean {
    TaskRunThreadContext.getCurrent()?.let {
      // Any stored record counts as existing, whatever its value.
      val value = it.taskRunDao.getSave(it.taskRunId, point)
      if (value != null) {
        return true
      }
    }
    return false
  }

  @JvmStatic
  @Throws(DaoIOException::class, TransformException::class)
  fun <T : Any> get(point: String, type: KClass<T>): T? {
    TaskRunThreadContext.getCurrent()?.let {
      val value = it.taskRunDao.getSave(it.taskRunId, point)
      if (value != null) {
        // The wrapped value is converted to the requested class and can throw TransformException.
        return value.value.deserialize(type.java)
      }
      else {
        return null
      }
    }
    return null
  }

  @JvmStatic
  @Throws(DaoTransientException::class, DaoValueException::class)
  fun set(point: String, value: Any) {
    TaskRunThreadContext.getCurrent()?.let {
      it.taskRunDao.addSavePoint(TaskSavePointRecord(it.taskRunId, point, SObjects.wrap(value)))
    }
  }
}
