/*
 * Routes every TaskRunDao call to one of two stores, keyed on whether the relevant TaskRunId is
 * v1. Calls tied to a run or id pick jdbcDao for v1 ids and dynamoDao otherwise. Brand, database
 * name, listeners, new top-level runs, status, search and cleanup go only to dynamoDao. Work-to-do
 * is read from both and merged, while savepoint, log and host-summary calls are not served here.
 */
package welmevia.shared.task

import welmevia.shared.collection.Page
import welmevia.shared.collection.Pages
import welmevia.shared.collection.TimeGroupedCounterSet
import welmevia.shared.node.SModelList
import welmevia.shared.util.ContextPath
import welmevia.shared.util.FactorySource
import welmevia.shared.util.TimeDelta
import java.util.Date

/** Use DynamoDB for non-v1 TaskRunIds and JDBC for v1 TaskRunIds. */
class RoutingTaskRunDao(
      val dynamoDao : DyTaskRunDao
    , val jdbcDao   : JdbcTaskRunDao
) : TaskRunDao {
    override fun getBrand(): String {
        return dynamoDao.brand
    }

    override fun getDbName(): String {
        return dynamoDao.dbName
    }

    /**
     * Listeners are registered only on dynamoDao; jdbcDao never receives them from this router.
     */
    override fun addListener(listener: FactorySource<TaskDaoListener>) {
        dynamoDao.addListener(listener)
    }

    /**
     * saveNew never touches jdbcDao, whatever the host or priority.
     */
    override fun saveNew(
              host: String
            , priority: TaskPriority
            , taskName: String
            , args: SModelList
            , contextPath: ContextPath?
    ): TaskRun =dynamoDao.saveNew(host, priority, taskName, args, contextPath)

    /**
     * The store is chosen by the parent's id, not by the id the new or fetched run will get.
     */
    override fun saveOrFetch(
              host: String
            , parentId: TaskRunId
            , priority: TaskPriority
            , method: TaskMethod
            , contextPath: ContextPath
            , args: Array<Any?>
    ): TaskRun? =
            if (parentId.isV1())
                jdbcDao.saveOrFetch(host, parentId, priority, method, contextPath, args)
            else
                dynamoDao.saveOrFetch(host, parentId, priority, method, contextPath, args)

    /**
     * Shared dispatcher for run-based calls; a null run returns null without calling either store,
     * so the Unit overrides silently do nothing.
     */
    inline fun <T> routeTaskRun(taskRun: TaskRun?, fn: (TaskRunDao, TaskRun) -> T) : T? =
        when (taskRun) {
            null -> null
            else -> {
                val taskRunId = taskRun.taskRunId
                // A run whose taskRunId is still null, such as one not yet saved, falls through to
                // dynamoDao.
                if (taskRunId != null && taskRunId.isV1())
                    fn(jdbcDao, taskRun)
                else fn(dynamoDao, taskRun)
            }
        }

    /**
     * Same dispatch as routeTaskRun but keyed directly on an id; a null id yields null.
     */
    inline fun <T> routeTaskRunId(taskRunId: TaskRunId?, fn: (TaskRunDao, TaskRunId) -> T): T? =
        when (taskRunId) {
            null -> null
            else -> if (taskRunId.isV1()) fn(jdbcDao, taskRunId) else fn(dynamoDao, taskRunId)
        }

    override fun checkPreconditions(taskRun: TaskRun?) { routeTaskRun(taskRun) { dao, tr -> dao.checkPreconditions(tr) } }
    override fun updateDelay(taskRun: TaskRun?) { routeTaskRun(taskRun) { dao, tr -> dao.updateDelay(tr) } }
    /**
     * Returns null when completedTaskRun is null, otherwise whatever the chosen store returns.
     */
    override fun updateDependantsAndGetChanged(completedTaskRun: TaskRun?) = routeTaskRun(completedTaskRun) { dao, tr -> dao.updateDependantsAndGetChanged(tr) }
    override fun updateRunBefore(taskRun: TaskRun?) { routeTaskRun(taskRun) { dao, tr -> dao.updateRunBefore(tr) } }
    override fun updateRunResult(taskRun: TaskRun?) { routeTaskRun(taskRun) { dao, tr -> dao.updateRunResult(tr) } }

    override fun findById(taskRunId: TaskRunId?) = routeTaskRunId(taskRunId) { dao, tr -> dao.findById(tr) }

    /**
     * Status and search read only dynamoDao, so v1 runs held in JDBC do not show up here.
     */
    override fun status(since: Date?): List<TaskRun> = dynamoDao.status(since)

    override fun find(search: TaskRunSearch) = dynamoDao.find(search)

    override fun findDependants(dependantOn: TaskRunId?) = routeTaskRunId(dependantOn) { dao, dt -> dao.findDependants(dt) }

    override fun getWorkTodo(limit: Int, olderThan: Date) : Page<TaskRun>? {
        val dynamoTasks = dynamoDao.getWorkTodo(limit, olderThan)
        // Each store is asked with the full limit and the same cutoff; how the two pages are
        // merged is left to Pages.combine.
        val jdbcTasks = jdbcDao.getWorkTodo(limit, olderThan)
        return Pages.combine(dynamoTasks, jdbcTasks)
    }

    override fun cleanupOldTask(now: Date) {
        dynamoDao.cleanupOldTask(now)
    }

    override fun getHostTimeSummary(
            startAt: TimeDelta?,
            windowSize: TimeDelta?): TimeGroupedCounterSet<String>? {
        throw UnsupportedOperationException()
    }

    /**
     * Savepoints and logs are not offered through this router; every such call throws
     * UnsupportedOperationException.
     */
    override fun addSavePoint(record: TaskSavePointRecord?) {  throw UnsupportedOperationException() }
    override fun getSave(taskRunId: TaskRunId?, name: String?): TaskSavePointRecord? { throw UnsupportedOperationException() }
    override fun getSaves(taskRunId: TaskRunId?): List<TaskSavePointRecord> { throw UnsupportedOperationException() }
    override fun addLog(entry: TaskRunLogEntry?) { throw UnsupportedOperationException() }
    override fun getLogs(taskRunId: TaskRunId?): List<TaskRunLogEntry> { throw UnsupportedOperationException() }

}
