/*
 * Holds the whole state of one task run: its arguments (given up front or loaded later through a
 * TaskRunArgLoader), scheduling dates, attempt history, result and lifecycle flags. setRunner
 * marks the run as started on a host. invokeTask then calls the TaskMethod and passes its
 * TaskInvokeResult to addAttempt, which records a TaskRunAttempt, stores the returned value or
 * exception, and sets workDone, completed and success. getStatus derives a TaskStatus from those
 * flags, checking them in a fixed order. Static predicates and comparators filter and sort
 * collections of runs.
 */
package welmevia.shared.task;

import welmevia.shared.collection.Maps;
import welmevia.shared.node.ExtraData;
import welmevia.shared.predicate.Predicate;
import welmevia.shared.reflect.ExceptionTrace;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.util.ContextPath;
import welmevia.shared.util.DateUtil;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Captures all the information used to invoke a task: arguments, result, and
 * some information on when and how it completed.
 */
@SuppressWarnings("UnusedDeclaration")
public class TaskRun
{
	/**
	 * Used only to log errors thrown by the task's failure handler in addAttempt.
	 */
	private static final Logger
		log
		= Logger.getLogger(TaskRun.class);

	/**
	 * default time to wait to ignore previous run attempt
	 */
	public static final TimeDelta
		RETRY_TIME
		= TimeDelta.minutes(4);

	/**
	 * The copy-on-write list lets callers iterate the list returned by getErrorMessages while
	 * other threads append to it.
	 */
	private final List<String>
		errorMessges
		= new CopyOnWriteArrayList<String> ();

	private final TaskFuture
		future;

	private final TaskRunId
		taskRunId;

	private final TaskRunId
		parentId;

	/**
	 * When this is set on a completed, unsuccessful run, getStatus reports REENABLED instead of
	 * FAILURE.
	 */
	private TaskRunId
		nextId;

	private final TaskMethod
		task;

	/**
	 * May be set to null or INHERIT; getPriority and getEffectivePriority resolve these two values
	 * differently.
	 */
	private TaskPriority
		priority
		= TaskPriority.HIGH;

	private final String
		brand;

	private final ContextPath
		contextPath;

	private ExtraData
		extraData
		= new ExtraData();

	private final TaskStats
		taskStats;

	// must be serializeable
	private Object[]
		arguments;

	/**
	 * Consulted only while arguments is null; the constructor requires at least one of the two to
	 * be non-null.
	 */
	private final TaskRunArgLoader
		argLoader;

	/**
	 * Any positive value makes isBlocked true and also isBlockFailed true.
	 */
	private int
		argFailedCount
		= 0;

	/**
	 * Any positive value makes isBlocked true, without making isBlockFailed true.
	 */
	private int
		argBlockCount
		= 0;

	private int
		argVersion
		= 0;

	/**
	 * Copied into each TaskRunAttempt that addAttempt records; getLastRunHost prefers it over the
	 * attempts' hosts.
	 */
	private String
		runHost;

	/**
	 * Non-null while a run is in progress; addAttempt and invokeTask reset it to null.
	 */
	private Date
		runStarted;

	// must be serializeable
	private Object
		returned;

	private ExceptionTrace
		exception;

	/**
	 * Kept oldest first. isOutOfAttempts compares its size, not runAttempts, with maxAttempts, so
	 * these entries decide when retries stop.
	 */
	private final List<TaskRunAttempt>
		runAttemptEntries
		= new LinkedList<TaskRunAttempt> ();

	/**
	 * Did run, aka counts against max attempts
	 */
	private int
		runAttempts
		= 0;

	/**
	 * With the default of 3, the third failed attempt appended by addAttempt makes isOutOfAttempts
	 * true and completes the run.
	 */
	private int
		maxAttempts
		= 3;

	// if we made a remote call and we are a next task we need to call it back
	private Set<String>
		resultListeners
		= new HashSet<String> ();

	/**
	 * Used to synchronized against.
	 */
	private int
		resultListenersVersion
		= 0;

	/**
	 * when we indexed or otherwise have know about this task
	 */
	private Date
		created
		= new Date();

	private Date
		firstRun;

	private Date
		lastRun;

	private Date
		runAt
		= new Date();

	/**
	 * The latest allowed runAt: created plus the task's max delay. resetDelayAndChanged never
	 * pushes runAt past it.
	 */
	private Date
		runAtMax
		= null;

	private TimeDelta
		delay;

	/**
	 * Main work done, but results might still not be known by caller.
	 */
	private boolean
		workDone;

	/**
	 * We know we wont get out any more results.  May be true when workDone
	 * == false.
	 */
	private boolean
		completed;

	private boolean
		success;

	private boolean
		cancelled;

	private String
		cancelledMessage;

	/**
	 * track version, so can +1 and check when synchronizing
	 */
	private int
		version
		= 0;

	/**
	 * Debug flag to mark new instances.
	 */
	public boolean
		newFlag
		= false;


	/**
	 * factory method
	 */
	public static TaskRun newRun(
		String brand,
		TaskRunId taskRunId,
		TaskRunId parentId,
		TaskMethod task,
		ContextPath contextPath,
		Object[] arguments,
		TaskStats taskStats
	) {
		// Passes a null argLoader, so arguments must be non-null here or the constructor throws.
		return new TaskRun(
			brand,
			taskRunId,
			parentId,
			task,
			contextPath,
			arguments,
			null,
			taskStats
		);
	}


	public TaskRun(
		String brand,
		TaskRunId taskRunId,
		TaskRunId parentId,
		TaskMethod task,
		ContextPath contextPath,
		Object[] arguments,
		TaskRunArgLoader argLoader,
		TaskStats taskStats
	) {
		future = TaskFuture.newInstance(taskRunId);
		this.brand = brand;
		this.taskRunId = taskRunId;
		this.parentId = parentId;
		this.task = task;
		this.contextPath = contextPath;
		this.arguments = arguments;
		this.argLoader = argLoader;
		// Without arguments or a loader, getArguments could never supply values, so construction
		// fails at once.
		if (arguments == null && argLoader == null) {
			throw new NullPointerException("Arguments null for " + task);
		}

		// The deadline counts from created, which is set when the object is built; a max delay of
		// 10 minutes gives a deadline 10 minutes after construction.
		if (task.getMaxDelay() != null) {
			runAtMax = task.getMaxDelay().addTo(created);
		}

		this.taskStats = taskStats;
	}

	/**
	 * A null message is not stored, but it is still reported to the task's registerFailedTask.
	 */
	public void addErrorMessage(String message) {
		if (message != null) {
			errorMessges.add(message);
		}

		if (task != null) {
			task.registerFailedTask(taskRunId, message);
		}
	}

	/**
	 * Unlike addErrorMessage, this does not notify the task.
	 */
	public void addErrorMessages(Collection<String> messages) {
		errorMessges.addAll(messages);
	}

	public List<String> getErrorMessages() {
		return errorMessges;
	}

	public boolean hasErrorMessages() {
		return !errorMessges.isEmpty();
	}

	public boolean isNew() {
		return newFlag;
	}

	public TaskRunId getTaskRunId() {
		return taskRunId;
	}

	public TaskRunId getParentId() {
		return parentId;
	}

	public TaskRunId getNextId() {
		return nextId;
	}

	public void setNextId(TaskRunId nextId) {
		this.nextId = nextId;
	}

	public TaskFuture getTaskFuture() {
		return future;
	}

	public TaskMethod getTaskMethod() {
		return task;
	}

	public String getTaskName() {
		return task.getTaskName();
	}

	/**
	 * INHERIT is returned as is; only null falls back to HIGH.
	 */
	public TaskPriority getPriority() {
		if (priority != null) {
			return priority;
		} else {
			return TaskPriority.HIGH;
		}
	}

	/**
	 * @return represents the priority to use for queue / pick work on.
	 */
	public TaskPriority getEffectivePriority() {
		// Both null and INHERIT resolve to HIGH, so a run set to INHERIT is queued as HIGH.
		if (priority != null && priority != TaskPriority.INHERIT) {
			return priority;
		} else {
			return TaskPriority.HIGH;
		}
	}

	public TaskRun setPriority(TaskPriority priority) {
		this.priority = priority;
		return this;
	}

	public String getBrand() {
		return brand;
	}

	public ContextPath getContextPath() {
		return contextPath;
	}

	public ExtraData getExtraData() {
		return extraData;
	}

	public TaskRun setExtraData(ExtraData extraData) {
		this.extraData = extraData;
		return this;
	}

	public Class[] getArgumentTypes() {
		return task.getParameterTypes();
	}

	public Object[] getArguments() {
		// Loads and caches the arguments on the first call. If loading fails, the error is
		// recorded, null is returned, and the next call tries the load again.
		if (arguments == null && task != null) {
			// lazy load the arguments!
			try {
				arguments = argLoader.loadArgs(taskRunId, task.getParameterTypes());
			} catch (Exception ex) {
				addErrorMessage(
					taskRunId + " Unable to load args: "
						+ ReflectUtil.toString(ex)
						+ "\n"
						+ ReflectUtil.toStringStackTrace(ex)
				);
			}
		}

		return arguments;
	}

	/**
	 * The next getArguments call then reloads the arguments through argLoader.
	 */
	public void resetArguments() {
		arguments = null;
	}

	public int getArgFailedCount() {
		return argFailedCount;
	}

	public void setArgFailedCount(int argFailedCount) {
		this.argFailedCount = argFailedCount;
	}

	public int getArgBlockCount() {
		return argBlockCount;
	}

	public void setArgBlockCount(int argBlockCount) {
		this.argBlockCount = argBlockCount;
	}

	public int getArgVersion() {
		return argVersion;
	}

	public void setArgVersion(int argVersion) {
		this.argVersion = argVersion;
	}

	public Class getReturnType() {
		return task.getReturnType();
	}

	public Object getReturned() {
		return returned;
	}

	public void setReturned(Object returned) {
		this.returned = returned;
	}

	public ExceptionTrace getException() {
		return exception;
	}

	public void setException(ExceptionTrace exception) {
		this.exception = exception;
	}

	public List<TaskRunAttempt> getRunAttemptEntries() {
		return runAttemptEntries;
	}

	/**
	 * Set the attempts on this object.
	 *
	 * @param attempts set
	 */
	public void setRunAttemptEntries(List<TaskRunAttempt> attempts) {
		// The final list is refilled in place rather than replaced; the caller's elements are
		// copied in.
		runAttemptEntries.clear();
		runAttemptEntries.addAll(attempts);
	}

	/**
	 * @return most recent run attempt.
	 */
	public TaskRunAttempt getLastRunAttempt() {
		if (runAttemptEntries.isEmpty()) {
			return null;
		} else {
			return runAttemptEntries.get(runAttemptEntries.size() - 1);
		}
	}

	/**
	 * Falls back to the host of the newest attempt when no current runner is set.
	 */
	public String getLastRunHost() {
		if (runHost != null) {
			return runHost;
		} else if (!runAttemptEntries.isEmpty()) {
			return runAttemptEntries.get(runAttemptEntries.size() - 1).getHost();
		} else {
			return null;
		}
	}

	/**
	 * Counted separately from runAttemptEntries and changed only through setRunAttempts and
	 * incrementRunAttempts; invokeTask does not increment it.
	 */
	public int getRunAttempts() {
		return runAttempts;
	}

	public void setRunAttempts(int attempts) {
		this.runAttempts = attempts;
	}

	/**
	 * Increment the counter that tracks the number of times that we 
	 * actually executed the task method.
	 */
	public void incrementRunAttempts() {
		runAttempts++;
	}

	public boolean hasRunTooRecently() {
		// With no attempts recorded, a run is never too recent. Otherwise this is true while the
		// newest attempt falls within RETRY_TIME.
		if (runAttemptEntries.size() == 0) {
			return false;
		}

		// Keep same runner if not out more than X min after last attempt.
		return !RETRY_TIME.isAge(getLastRunAttempt().getDate());

	}

	/**
	 * Builds a new TaskResult from the current returned value and exception on each call.
	 */
	public TaskResult getResult() {
		return TaskResult.wrap(
			taskRunId,
			returned,
			exception
		);
	}

	public int getMaxAttempts() {
		return maxAttempts;
	}

	public void setMaxAttempts(int maxAttempts) {
		this.maxAttempts = maxAttempts;
	}

	public boolean addResultListener(String callbackHost) {
		// Returns false when the host is already registered.
		return resultListeners.add(callbackHost);
	}

	public Set<String> getResultListeners() {
		return resultListeners;
	}

	public void setResultListeners(Iterable<String> it) {
		// Swaps in a new set, so duplicates collapse and any set obtained earlier from
		// getResultListeners is no longer the live one.
		resultListeners = new HashSet<String> ();
		for (String host : it) {
			resultListeners.add(host);
		}
	}

	public int getResultListenersVersion() {
		return resultListenersVersion;
	}

	public void setResultListenersVersion(int resultListenersVersion) {
		this.resultListenersVersion = resultListenersVersion;
	}


	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getFirstRun() {
		return firstRun;
	}

	public void setFirstRun(Date firstRun) {
		this.firstRun = firstRun;
	}

	public Date getLastRun() {
		return lastRun;
	}

	public void setLastRun(Date lastRun) {
		this.lastRun = lastRun;
	}

	public Date getRunAt() {
		return runAt;
	}

	public void setRunAt(Date runAt) {
		this.runAt = runAt;
	}

	public Date getRunAtMax() {
		return runAtMax;
	}

	public void setRunAtMax(Date runAtMax) {
		this.runAtMax = runAtMax;
	}

	public boolean isDelayTask() {
		return getDelay() != null;
	}

	public TimeDelta getDelay() {
		return delay;
	}

	public void setDelay(TimeDelta delay) {
		this.delay = delay;
	}

	/**
	 * Reset the delay from task.
	 *
	 * @return true if runAt changed; to avoid menial changes return false.
	 */
	public boolean resetDelayAndChanged() {
		// Sets runAt to now plus the task's delay, capped at runAtMax, but only ever moves it
		// later. For example, with runAt at T, a new time of T+3s returns false because it is
		// under 5 s later, while T+10s moves runAt and returns true.
		if (!task.isDelay()) {
			return false;
		}

		this.delay = task.getDelay();
		Date newRunAt = delay.addToNow();
		if (task.getMaxDelay() != null) {
			this.runAtMax = task.getMaxDelay().addTo(created);
			// Caps the new time at the deadline, so repeated delays can't postpone the run past
			// runAtMax.
			if (runAtMax.before(newRunAt)) {
				newRunAt = runAtMax;
			}
		}

		if (newRunAt.equals(runAt) || newRunAt.before(runAt)) {
			return false;
		} else {
			// only accept a run at that is 5 sec later run at.
			if (TimeDelta.seconds(5).isMoreThan(new TimeDelta(runAt, newRunAt).abs())) {
				return false;
			}

			// push time forward
			runAt = newRunAt;
			return true;
		}
	}

	public boolean hasWorkTodo() {
		return !workDone && !completed;
	}

	public boolean isWorkDone() {
		return workDone;
	}

	public void setWorkDone(boolean workDone) {
		this.workDone = workDone;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean complete) {
		this.completed = complete;
	}

	/**
	 * Uses lastRun as the completion time. A run cancelled before any attempt has no lastRun, so
	 * this returns null for it.
	 */
	public Date getCompletedDate() {
		if (!isCompleted()) {
			return null;
		} else {
			return lastRun;
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public String getCancelledMessage() {
		return cancelledMessage;
	}

	public void setCancelledMessage(String cancelledMessage) {
		this.cancelledMessage = cancelledMessage;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * A cancelled run counts as a failure here unless success was already set, because cancel
	 * leaves success unchanged.
	 */
	public boolean isFailure() {
		return isCompleted() && !isSuccess();
	}

	public boolean isNotBlocked() {
		return !isBlocked();
	}

	public boolean isBlocked() {
		return argBlockCount > 0 || argFailedCount > 0;
	}

	public boolean isBlockFailed() {
		return argFailedCount > 0;
	}

	public String getAttemptStatus() {
		return String.format("%s/%s", runAttempts, maxAttempts);
	}

	/**
	 * A null runAt is always due. Otherwise 5 s of slack is added: with runAt at T, a currentTime
	 * of T-3s becomes T+2s, which is after T, so the run is due.
	 */
	public boolean isTimeToRun(Date currentTime) {
		Date runAt = getRunAt();
		if (runAt == null) {
			return true;
		}

		currentTime = TimeDelta.seconds(5).addTo(currentTime);

		return currentTime.after(runAt);
	}

	/**
	 * Returns zero when runAt is null or the gap to runAt is shorter than SECOND_DELTA.
	 */
	public TimeDelta getDeltaToRun(Date currentTime) {
		if (getRunAt() == null) {
			return new TimeDelta(0L);
		}

		TimeDelta timeDelta = new TimeDelta(currentTime, runAt);
		if (timeDelta.isLessThan(TimeDelta.SECOND_DELTA)) {
			return new TimeDelta(0L);
		} else {
			return timeDelta;
		}
	}

	public TaskStatus getStatus() {
		// The order matters. cancel also sets completed, so cancelled must be checked first. Work
		// done wins over running, and blocked is reported only when the run is not running.
		if (isCancelled()) {
			return TaskStatus.CANCELLED;
		} else if (isCompleted()) {
			if (isSuccess()) {
				return TaskStatus.SUCCESS;
			} else if (nextId != null) {
				return TaskStatus.REENABLED;
			} else {
				return TaskStatus.FAILURE;
			}
		} else if (isWorkDone()) {
			return TaskStatus.WORK_DONE;
		} else if (isRunning()) {
			return TaskStatus.RUNNING;
		} else if (isBlocked()) {
			if (isBlockFailed()) {
				return TaskStatus.BLOCK_FAILED;
			} else {
				return TaskStatus.BLOCKED;
			}
		} else {
			return TaskStatus.QUEUED;
		}
	}

	public Map<String, Boolean> getStatusFlags() {
		// runStarted is reported only as whether a start time is set.
		return Maps.linkedHash(
			"runStarted", runStarted != null,
			"workDone", workDone,
			"completed", completed,
			"success", success,
			"cancelled", cancelled
		);
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Leaves workDone and success unchanged.
	 */
	public void cancel(String reason) {
		completed = true;
		cancelled = true;
		cancelledMessage = reason;
	}

	public void reenable() {
		workDone = false;
		completed = false;
		success = false;
		cancelled = false;
		cancelledMessage = null;

		// we add a attempt
		maxAttempts = Math.max(maxAttempts, runAttempts + 1);
	}

	public TaskResult addAttemptFailed(Throwable throwable) {
		// Stamps the attempt with the current time and asks the task whether this throwable is
		// fatal.
		return addAttempt(new TaskInvokeResult(
			System.currentTimeMillis(),
			throwable,
			task.isFatalException(throwable)
		));
	}

	public TaskResult addAttempt(TaskInvokeResult invokeResult) {
		// The attempt is over, so the run no longer counts as running.
		this.runStarted = null;

		// A delay result only stores the new delay. It records no attempt, dates or result.
		if (invokeResult.isDelay()) {
			delay = invokeResult.getDelay();
		} else {
			// firstRun is set only once, by the first non-delay attempt.
			if (firstRun == null) {
				firstRun = invokeResult.getDate();
			}
			lastRun = invokeResult.getDate();
			returned = invokeResult.getReturned();
			exception = ExceptionTrace.wrap(invokeResult.getThrowable());

			runAttemptEntries.add(new TaskRunAttempt(
				runHost,
				invokeResult
			));

			if (!invokeResult.hasThrowable()) {
				TaskResult result = TaskResult.wrap(
					taskRunId,
					returned,
					exception
				);
				// if we have a result, in the case of a chain we get nextId's
				returned = result.getForwardChainReturned();
				workDone = true;

				// map chained
				if (returned instanceof TaskResult.ChainedFailure) {
					completed = true;
					success = false;
					exception = ((TaskResult.ChainedFailure) returned).ex;
					returned = null;
				} else if (returned instanceof TaskResult.ChainedIncomplete) {
					completed = false;
					success = false;

					returned = ((TaskResult.ChainedIncomplete) returned).taskRunId;
				} else {
					completed = true;
					success = true;
				}

				// Returns the result built before the chain markers were mapped, not getResult.
				return result;
			} else {
				// Without an out-of-tries, fatal or unrecoverable condition, the flags are left as
				// they were, so the run stays eligible for another attempt.
				boolean outOfTries = isOutOfAttempts();
				boolean isTaskFatal = invokeResult.isFatalException();
				if (outOfTries || isTaskFatal || task.isRunInCallerUnrecoverable()) {
					// mark as complete, so we can clean up after and read it.
					success = false;
					completed = true;

					// getArguments may load arguments lazily here. Handler errors are only logged,
					// so the recorded failure is kept.
					try {
						task.invokeFailureMethod(getArguments(), invokeResult.getThrowable());
					} catch (Exception ignore) {
						// well we tried
						log.warn("Error calling failure handler " + task, ignore);
					}
				}
			}
		}
		// Reached for delay results and failed attempts.
		TaskResult result = getResult();
		return result;
	}

	public boolean isOutOfAttempts() {
		return runAttemptEntries.size() >= maxAttempts;
	}

	public TimeDelta getTimeout() {
		// May trigger lazy argument loading.
		return task.computeTimeOut(getArguments());
	}

	/**
	 * Sets who is running this task now.
	 *
	 * @param host who runs the task
	 */
	public void setRunner(String host) {
		runHost = host;
		runStarted = new Date();
	}

	public TaskResult invokeTask(InTaskExecutor executor) {
		// The finally block runs onRunEnd and clears runStarted even when task.invoke throws; in
		// that case no attempt is recorded.
		taskRunId.onRunStart();
		taskStats.runCount(this);

		try {
			TaskInvokeResult result = task.invoke(executor, getArguments());

			return addAttempt(result);
		} finally {
			taskRunId.onRunEnd();
			runStarted = null;
		}
	}

	public boolean isRunning() {
		// A completed run is never reported as running, even if runStarted is still set.
		return runStarted != null && !completed;
	}

	public void setRunStarted(Date runStarted) {
		this.runStarted = runStarted;
	}

	public Date getRunStarted() {
		return runStarted;
	}

	public void setRunHost(String runningHost) {
		this.runHost = runningHost;
	}

	public String getRunHost() {
		return runHost;
	}

	public TimeDelta getRunTime() {
		// While running, this is the time since start; otherwise it is the newest attempt's run
		// time, or null if there are no attempts.
		if (isRunning()) {
			return TimeDelta.toNow(runStarted);
		}
		if (!runAttemptEntries.isEmpty()) {
			return getLastRunAttempt().getRunTime();
		}

		return null;
	}

	@Override
	public String toString() {
		return String.format(
			"TaskRun: {id: %s, method: %s, context: %s})",
			taskRunId,
			task,
			contextPath
		);
	}

	public String getResultString() {
		if (isSuccess()) {
			return StringUtil.toString(returned);
		} else if (isFailure()) {
			return ReflectUtil.toString(exception);
		} else {
			// Neither successful nor failed, e.g. queued, running or chained-incomplete.
			return "";
		}
	}

	// ---------- Static method to filter and extract data from results ----------

	public static List<TaskResult> toResults(Collection<TaskRun> runs) {
		List<TaskResult> results = new ArrayList<TaskResult> (runs.size());
		for (TaskRun run : runs) {
			results.add(run.getResult());
		}
		return results;
	}

	public static final Predicate<TaskRun>
		COMPLETED = new Predicate<TaskRun> () {
		@Override
		public boolean matches(TaskRun test) {
			return test.isCompleted();
		}
	};

	public static final Predicate<TaskRun>
		SUCCESS = new Predicate<TaskRun> () {
		@Override
		public boolean matches(TaskRun test) {
			return test.isSuccess();
		}
	};

	// from most recent to oldest
	static public final Comparator<TaskRun>
		CREATED = new Comparator<TaskRun> () {
		@Override
		public int compare(TaskRun o1, TaskRun o2) {
			// Negating the comparison puts the most recently created run first.
			return -DateUtil.compare(o1.getCreated(), o2.getCreated(), true);
		}
	};

	// from most recent to oldest
	static public final Comparator<TaskRun>
		LAST_RUN = new Comparator<TaskRun> () {
		@Override
		public int compare(TaskRun o1, TaskRun o2) {
			// Negating the comparison puts the most recently run run first.
			return -DateUtil.compare(o1.getLastRun(), o2.getLastRun(), true);
		}
	};
}
