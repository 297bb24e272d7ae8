package welmevia.shared.task;

import welmevia.shared.collection.Page;
import welmevia.shared.collection.TimeGroupedCounterSet;
import welmevia.shared.dao.DaoIOException;
import welmevia.shared.dao.DaoTransientException;
import welmevia.shared.dao.DaoValueException;
import welmevia.shared.node.SModelList;
import welmevia.shared.util.ContextPath;
import welmevia.shared.util.FactorySource;
import welmevia.shared.util.TimeDelta;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Persists task runs along with their save points and log entries. Methods throwing
 * DaoTransientException signal database problems while the stored data stays intact.
 */
public interface TaskRunDao
{
	/**
	 * The key to the TaskStatus for counter for runs created.
	 */
	String
		CREATED_KEY
		= "CREATED";


	/**
	 * The key to the TaskStatus for counter for runs completed.
	 */
	String
		COMPLETED_KEY
		= "COMPLETED";

	void addListener(@NotNull FactorySource<TaskDaoListener> listener);

	/**
	 * @return the name of the application this db belong to.
	 */
	String getBrand();

	String getDbName();

	/**
	 * Creates a new run from already serialized argument nodes. contextPath may be null.
	 */
	TaskRun saveNew(
		@NotNull String brand,
		TaskPriority priority,
		@NotNull String taskName,
		SModelList argsNodeList,
		@Nullable ContextPath contextPath
	) throws DaoValueException, DaoTransientException;

	/**
	 * Unlike saveNew, this takes a caller-chosen id and live argument objects. Every argument
	 * except the id and the priority must be non-null.
	 */
	TaskRun saveOrFetch(
		@NotNull String brand,
		TaskRunId taskRunId,
		TaskPriority priority,
		@NotNull TaskMethod task,
		@NotNull ContextPath contextPath,
		Object @NotNull [] arguments
	) throws DaoValueException, DaoTransientException;

	/**
	 * Checks the following things:
	 * <ul>
	 * <li>first checks that the parent is completed, that next is set or
	 *     the task we follow has failed: should not trigger if changes
	 *     not a task completion should do nothing</li>
	 * <li>that runBefore and runBeforeMax are wall clock checked</li>
	 * <li>that the dependants are started, must be if the task is
	 *     completed, that the task run argFailedCount == argBlockCount = 0</li>
	 * <li>updates the runBefore, status, argBlockCounts, setCompleted</li>
	 * </ul>
	 *
	 * @param taskRun to check
	 * @throws DaoTransientException
	 * @throws DaoValueException
	 */
	void checkPreconditions(
		TaskRun taskRun
	) throws DaoTransientException, DaoValueException;

	/**
	 * Stores the run's current delay state, as set by resetDelayAndChanged or a delay result.
	 */
	void updateDelay(
		TaskRun taskRun
	) throws DaoValueException, DaoTransientException;

	/**
	 * If a next tasks or depends on this task.
	 *
	 * @param taskRun to check dependants on
	 * @return list of task runs that being change, to send to updates,
	 *         that is objects that depend on this one.
	 * @throws DaoTransientException
	 * @throws DaoValueException
	 */
	List<TaskRun> updateDependantsAndGetChanged(
		TaskRun taskRun
	) throws DaoTransientException, DaoValueException;

	/**
	 * Only update the runBefore fields (for delays).
	 *
	 * @param taskRun to update delays on
	 * @throws DaoTransientException general DB problems, but the data is still good.
	 */
	void updateRunBefore(
		TaskRun taskRun
	) throws DaoTransientException, DaoValueException;

	/**
	 * This is update every thing that should happen after running.
	 *
	 * @param taskRun to update the results on
	 * @throws DaoTransientException general DB problems, but the data is still good.
	 */
	void updateRunResult(
		TaskRun taskRun
	) throws DaoValueException, DaoTransientException;

	/**
	 * Looks up a single run by its id.
	 */
	TaskRun findById(
		TaskRunId taskRunId
	) throws DaoValueException, DaoIOException;

	/**
	 * @param search
	 * @return a list of task runs based on the search options presented.
	 * @throws DaoValueException
	 * @throws DaoIOException
	 */
	Page<TaskRun> find(TaskRunSearch search) throws DaoValueException, DaoIOException;

	/**
	 * These are tasks done after this task and generally depend on its
	 * results to do something.
	 *
	 * @param rootTaskRunId we are only interested in the tasks created
	 * that directly follow this one, if that task has other dependants
	 * that task must be discovered recursively and called on there own.
	 * @return all the task that following the rootTaskRun
	 * @throws DaoIOException only when internal problems happen, no bad
	 * data, should not have to cast to a runtime exception.
	 */
	Page<TaskRun> findDependants(
		TaskRunId rootTaskRunId
	) throws DaoValueException, DaoIOException;

	/**
	 * Get tasks to do work on.
	 *
	 * @param claim max number of tasks to claim
	 * @param runBefore only tasks to run before this date
	 * @return list of TaskRuns.
	 */
	Page<TaskRun> getWorkTodo(
		int claim,
		Date runBefore
	) throws DaoValueException, DaoIOException;

	/**
	 * This starts to clean up task data.  Any runs that has been completed
	 * <= the cutoff date should get cleaned up, i.e. deleted!  This should
	 * work on orphans as well, i.e. runs which have children which have
	 * parents which are old.  Delete the new children from the root.
	 *
	 * @param cutoff date: before this date data is old enough to delete.
	 * @throws DaoValueException
	 * @throws DaoTransientException
	 */
	void cleanupOldTask(
		@NotNull Date cutoff
	) throws DaoValueException, DaoTransientException;

	/**
	 * Counts runs per host in time groups. length is the span covered and gap is the size of each
	 * group.
	 */
	TimeGroupedCounterSet<String> getHostTimeSummary(
		TimeDelta length,
		TimeDelta gap
	) throws DaoIOException;

	/**
	 * Returns runs with respect to the given cutoff date, for status reporting.
	 */
	List<TaskRun> status(Date mustBeBefore) throws DaoIOException;

	/**
	 * Save or overwrite saves a save point.
	 *
	 * @param savePoint to save or overwrite
	 * @throws DaoTransientException
	 * @throws DaoValueException
	 */
	void addSavePoint(
		TaskSavePointRecord savePoint
	) throws DaoTransientException, DaoValueException;

	/**
	 * Get a single save..
	 *
	 * @param taskRunId to get saves for.
	 * @param pointName identifies valid save points
	 * @return save point registered or null if none.
	 * @throws DaoIOException
	 */
	@Nullable
	TaskSavePointRecord getSave(
		TaskRunId taskRunId,
		String pointName
	) throws DaoIOException;

	/**
	 * Get all the save record for the given task.
	 *
	 * @param taskRunId to get save point records for
	 * @return list of save point records, perhaps empty list, if none.
	 * @throws DaoIOException
	 */
	@NotNull
	List<TaskSavePointRecord> getSaves(
		TaskRunId taskRunId
	) throws DaoIOException;

	/**
	 * Create a new log entry, these pretty much only mark things that are
	 * worth while on the overview page of the task.
	 *
	 * @param logEntry to add to the task.
	 * @throws DaoTransientException
	 * @throws DaoValueException
	 */
	void addLog(
		TaskRunLogEntry logEntry
	) throws DaoTransientException, DaoValueException;

	/**
	 * Get the log entries for the given task.
	 *
	 * @param taskRunId to get log entries for
	 * @return list of log entries for task.
	 * @throws DaoIOException
	 */
	List<TaskRunLogEntry> getLogs(
		TaskRunId taskRunId
	) throws DaoIOException;
}
