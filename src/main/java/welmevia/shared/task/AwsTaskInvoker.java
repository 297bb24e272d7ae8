/*
 * Stores each task call as a task run through a DAO, then either runs it on the calling thread or
 * puts a message with its run id on a priority queue for a worker. call expands context ranges and
 * hands each shard to _call, which resolves priority, converts the arguments, saves or fetches the
 * run and routes it through run or submit. run marks the run as started, checks attempts and
 * cancellation, executes it via runNoChecks, then resubmits unfinished work or submits dependants
 * that changed. Per-thread state (the run-in-caller flag, blocked task names and the stack of
 * parent runs) shapes nested calls. runningTaskIds records the runs active on this host and
 * answers activity queries from other hosts.
 */
package welmevia.shared.task;

import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.concurrent.ThreadStatus;
import welmevia.shared.dao.DaoValueException;
import welmevia.shared.io.filestore.DirFileStore;
import welmevia.shared.io.filestore.FileStore;
import welmevia.shared.queue.SQueue;
import welmevia.shared.reflect.ExceptionTrace;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.rmi.RmiFatalException;
import welmevia.shared.rmi.RmiRecoverableException;
import welmevia.shared.rmi.client.RmiClient;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.TransformUtil;
import welmevia.shared.transform.Transformer;
import welmevia.shared.util.Closable;
import welmevia.shared.util.ClosableSet;
import welmevia.shared.util.ContextPath;
import welmevia.shared.util.FactoryList;
import welmevia.shared.util.FactorySource;
import welmevia.shared.util.FactorySourceList;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.TimeDelta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AwsTaskInvoker implements TaskCaller, TaskInvoker, TaskRunner, TaskRemoteCallbackApi {

    private static final Logger log = Logger.getLogger(AwsTaskInvoker.class);
    private final Transformer transformer;
    private final TaskRegistry taskRegistry;
    private final ExternalTaskRegistry externalTaskRegistry;
    private final SQueue<ExternalTaskRequest> externalTaskQueue;
    protected final TaskQueueSet queueSet;
    private final TaskRunDao taskRunDao;
    private final RmiClient<TaskRemoteCallbackApi> callbackClient;
    private final String hostBase;
    private final String brand;
    private final FactorySourceList<TaskInvokeListener> listenerSources = new FactorySourceList<>();

    /**
     * Per-thread switch that makes submit run tasks on the current thread instead of queueing
     * them; isRunInCaller ORs it with runInCallerGlobal.
     */
    private final ThreadLocal<Boolean> runInCaller
            = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * Task names that submit skips on this thread while it runs in the caller; filled and emptied
     * only through blockTask.
     */
    private final ThreadLocal<Set<String>> blockedTask
            = ThreadLocal.withInitial(() -> new HashSet<String>());
    /**
     * Volatile so a change made on one thread is seen by every thread that checks it.
     */
    public volatile boolean runInCallerGlobal = false;
    public boolean devMode = false;

    /**
     * Local FileStore under which each task run gets its own temporary store.
     */
    private FileStore tempLocal = DirFileStore.getTempFileStore();

    public AwsTaskInvoker(Transformer transformer,
            TaskRegistry taskRegistry, ExternalTaskRegistry externalTasks,
            SQueue<ExternalTaskRequest> externalTaskQueue,
            TaskQueueSet queueSet, TaskRunDao taskRunDao,
            RmiClient<TaskRemoteCallbackApi> callbackClient, String hostBase, String brand) {
        this.transformer = transformer;
        this.taskRegistry = taskRegistry;
        this.externalTaskRegistry = externalTasks;
        this.externalTaskQueue = externalTaskQueue;
        this.queueSet = queueSet;
        this.taskRunDao = taskRunDao;
        this.callbackClient = callbackClient;
        this.hostBase = hostBase;
        this.brand = brand;
    }

    /**
     * In dev-mode a failed task is not retried and its error is logged.
     *
     * @param enable true to enable dev-mode, false to disable
     */
    public void setDevMode(boolean enable) {
        this.devMode = enable;
    }

    /**
     * Only local stores are accepted because InTaskExecutor rejects non-local stores and would
     * otherwise throw on every run.
     */
    AwsTaskInvoker setLocalTempFileStore(FileStore localStore) {
        if (!localStore.isLocalFileSystem()) {
            throw new IllegalArgumentException("Not a local file store: " + localStore);
        }
        this.tempLocal = localStore;
        return this;
    }

    void addListener(FactorySource<TaskInvokeListener> listener) {
        this.listenerSources.add(listener);
    }

    @Override
    public boolean runInCaller(boolean enabled) {
        boolean past = runInCaller.get();
        runInCaller.set(enabled);
        return past;
    }

    @Override
    public boolean isRunInCaller() {
        return runInCaller.get() || runInCallerGlobal;
    }

    /**
     * Forces run-in-caller on this thread and hides the named task from submit until the returned
     * Closable is closed. Closing clears the flag only if it was off before, so an outer
     * run-in-caller setting survives. The Closable must be closed on the same thread, since both
     * values are thread-local.
     */
    public Closable blockTask(String taskName) {
        boolean wasInCaller = runInCaller.get();
        runInCaller.set(true);
        blockedTask.get().add(taskName);
        return () -> {
            blockedTask.get().remove(taskName);
            if (!wasInCaller) {
                runInCaller.set(false);
            }
        };
    }

    @Override
    public TaskBuilder newTask() {
        return new TaskBuilder(transformer, taskRegistry, this);
    }

    /**
     * expandRanges yields one context per shard, and each shard becomes its own run; only the last
     * shard's future is returned, and the result is null if expansion yields no contexts.
     */
    public TaskFuture call(TaskPriority priority, ContextPath contextPath,
            TaskMethod method, Object argValue) {
        contextPath = method.appendContextPath(contextPath);
        TaskFuture lastFuture = null;
        for (ContextPath shardContext : contextPath.expandRanges()) {
            lastFuture = _call(priority, shardContext, method, argValue);
        }
        return lastFuture;
    }

    public TaskFuture _call(TaskPriority priority, ContextPath contextPath,
            TaskMethod method, Object argValue) {

        // The top of this thread's parentRunStack is the run currently executing, so calls made
        // from inside a task are recorded as its children.
        TaskRun parent = CollectionUtil.last(parentRunStack.get());
        TaskRunId parentId = parent == null ? null : parent.getTaskRunId();
        // An explicit priority other than INHERIT wins. Otherwise the parent's priority is used
        // only when the method also says INHERIT, and the method's own priority is used in every
        // other case. Example: an INHERIT call from a HIGH parent gives LOW for a LOW method and
        // HIGH for an INHERIT method; with no parent, an INHERIT method stays INHERIT.
        if (priority == null || priority == TaskPriority.INHERIT) {
            if (parent != null && method.getPriority() == TaskPriority.INHERIT) {
                priority = parent.getPriority();
            } else {
                priority = method.getPriority();
            }
        }

        try {
            Object args[];
            try {
                // Arguments are converted to the method's parameter types before anything is
                // saved, so a bad call fails here as a TaskArgValueException naming the call.
                args = TransformUtil.transformToArray(transformer, argValue, method.getParameterTypes());
            } catch (TransformException ex) {
                throw new TaskArgValueException("TransformException: "
                        + ReflectUtil.toStringMethodCallShort(
                                method.getTaskName(), method.getParameterTypes(), argValue), ex);
            }
            TaskRun taskRun;
            ClosableSet closableSet = new ClosableSet(getClass(), "runInCaller.new");
            try {
                // The steps below branch on taskRun.isNew(), so only runs created by this call are
                // dispatched.
                taskRun = taskRunDao.saveOrFetch(hostBase, parentId, priority,
                        method, contextPath, args);
            } finally {
                closableSet.close();
            }

            // Unrecoverable in-caller methods skip run's state checks and updateRunBefore; the
            // result is written straight away and the future is returned whether or not the run is
            // new.
            if (method.isRunInCallerUnrecoverable()) {
                log.info("Running In Caller: " + taskRun.getTaskRunId());
                runNoChecks(taskRun);
                taskRunDao.updateRunResult(taskRun);
                return taskRun.getTaskFuture();
            }

            // An existing run of a unique or delayed method is not dispatched again; only its
            // delay is reset, and it is persisted only when it changed.
            if (!taskRun.isNew() && (method.isRunUnique() || method.isDelay())) {

                if (taskRun.resetDelayAndChanged()) {
                    taskRunDao.updateDelay(taskRun);
                }
            }
            if (taskRun.isNew()) {
                // Retry-queue in-caller methods go straight to run on this thread; every other new
                // run goes through submit, which queues it or runs it depending on the flags.
                if (taskRun.getTaskMethod().isRunInCallerRetryQueue()) {
                    run(taskRun);
                } else {
                    submit(taskRun);
                }
            }

            TaskFuture future = taskRun.getTaskFuture();
            return future;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public TaskFuture call(TaskPriority priority, ContextPath contextPath, String taskName, Object argValue) {
        TaskMethod method = taskRegistry.requireTaskMethod(taskName);
        return call(priority, contextPath, method, argValue);
    }

    @Override
    public void submit(TaskRun taskRun) throws Exception {
        // An unblocked run is either run here or queued. In caller mode, a run whose task name is
        // blocked on this thread is neither run nor queued. A blocked run that isBlockFailed gets
        // a failed result on its future at once; any other blocked run is left waiting.
        if (!taskRun.isBlocked()) {
            boolean runInCallerFlag = runInCaller.get() || runInCallerGlobal;
            if (runInCallerFlag) {
                if (!blockedTask.get().contains(taskRun.getTaskName())) {
                    this.run(taskRun);
                }
            } else {
                queue(taskRun);
            }
        } else if (taskRun.isBlockFailed()) {
            TaskResult result = TaskResult.wrap(taskRun.getTaskRunId(), null,
                    ExceptionTrace.wrapNotNull(new Exception("BlockFailed")));
            taskRun.getTaskFuture().setResult(result);
        }
    }

    @Override
    public void send(@NotNull ContextPath context, @NotNull Object externalTask) throws Exception {
        // Finds the external task's mapping and, when a result task is named, resolves the full
        // name of the queue that should receive its result. In caller mode the external task runs
        // here and its result is fed to the result task; otherwise the request is put on the
        // external queue.
        ExternalTaskMapping mapping = externalTaskRegistry.byTask(externalTask);
        String resultTaskName = mapping.getResultTask();
        String resultQueueName = null;
        if (resultTaskName != null) {
            TaskMethod resultTask = taskRegistry.getTaskMethod(resultTaskName);
            if (resultTask == null) {
                throw new FatalException(String.format("ExternalTask(%s) -> Task(%s), Task(%s) is unknown",
                        mapping.getName(), mapping.getResultTask(), mapping.getResultTask()));
            }
            // No parent exists to inherit from here, so INHERIT maps to HIGH.
            TaskPriority priority = resultTask.getPriority() == TaskPriority.INHERIT
                    ? TaskPriority.HIGH : resultTask.getPriority();
            resultQueueName = queueSet.getQueue(resultTask.getQueueName(), priority).getQueueFullName();
        }
        ExternalTaskRequest request = mapping.toRequest(externalTask, context, resultQueueName);
        if (isRunInCaller()) {
            Object result = mapping.runTask(externalTask);
            if (resultTaskName != null) {
                // The external result is passed as the single argument of the result task, at LOW
                // priority.
                call(TaskPriority.LOW, context, mapping.getResultTask(), new Object[]{result});
            }
        } else {
            this.externalTaskQueue.add(request);
        }
    }

    public void queue(TaskRun taskRun) throws TransformException, IOException {
        // Runs with load errors are logged and dropped, never queued.
        if (taskRun.hasErrorMessages()) {
            log.info("Task has load errors, not queueing: " + taskRun);
            for (String error : taskRun.getErrorMessages()) {
                log.info(error);
            }
            return;
        }
        // The message carries only the run id, and the queue is chosen by the method's queue name
        // and the run's effective priority.
        SQueue<TaskMessage> queue = queueSet.getQueue(taskRun.getTaskMethod().getQueueName(),
                taskRun.getEffectivePriority());
        IOException lastIo = null;
        // Up to three attempts are made; the IOException is rethrown only if all three fail.
        // Example: two failures followed by a success throw nothing.
        for (int i = 0; i < 3; i++) {
            try {
                queue.add(TaskMessage.from(taskRun.getTaskRunId()));
                lastIo = null;
                break;
            } catch (IOException ex) {
                lastIo = ex;
            }
        }
        if (lastIo != null) {
            throw lastIo;
        }
    }

    @Override
    public boolean isRunning(TaskRun taskRun) {
        String runHost = taskRun.getRunHost();
        TaskRunId taskRunId = taskRun.getTaskRunId();
        if (runHost == null) {
            return false;
        }
        if (runningTaskIds.containsKey(taskRunId)) {
            return true;
        }
        if (hostBase.equals(runHost)) {
            return false;
        }
        try {
            TaskActivity activity
                    = this.callbackClient.getProxy(runHost).taskActivity(taskRunId);
            if (activity == null) {
                return false;
            }
            return activity.isRunning();
        } catch (Exception ex) {
            log.info(String.format("running host error (%s @ %s)", taskRunId, runHost), ex);
            return false;
        }
    }

    @Override
    public void run(TaskRun taskRun) throws Exception {
        // Runs with load errors are skipped before any state change is written.
        if (taskRun.hasErrorMessages()) {
            log.error("Task has load errors, skipping: " + taskRun);
            for (String error : taskRun.getErrorMessages()) {
                log.error("  " + error);
            }
            return;
        }

        taskRun.setRunner(hostBase);
        try {
            // A DaoValueException means the run could not be moved to the RUNNING state, and the
            // run is dropped silently.
            taskRunDao.updateRunBefore(taskRun);
        } catch (DaoValueException ex) {
            return; //ignore task wasnt able to set RUNNING state
        }

        // A run out of attempts with unfinished work is only logged; its result is not updated.
        if (taskRun.isOutOfAttempts() && !taskRun.isWorkDone()) {
            log.error("Task ran out of attempts: " + taskRun);
            return;
        }
        // Logs once, exactly at the tenth attempt, and does not stop the run.
        if (taskRun.getRunAttempts() == 10) {
            log.error("Task started 10 times: " + taskRun);
        }
        if (taskRun.isCancelled()) {
            log.debug("Task cancelled, skipping " + taskRun);
            return;
        }

        runNoChecks(taskRun);

        // A completed run triggers its dependants, and an unfinished run with work left is
        // resubmitted. In caller mode both can execute recursively on this thread before
        // updateRunResult persists this run.
        if (taskRun.isCompleted()) {
            notifyOnComplete(taskRun);
        } else if (taskRun.hasWorkTodo()) {
            submit(taskRun);
        }
        taskRunDao.updateRunResult(taskRun);
    }

    /**
     * Task runs currently executing on this host, with their last activity.
     */
    private final ConcurrentMap<TaskRunId, TimeDelta> runningTaskIds = new ConcurrentHashMap<>();

    /**
     * Per-thread stack of executing runs; nested in-caller runs push on top, so _call sees the
     * innermost run as parent.
     */
    private final ThreadLocal<List<TaskRun>> parentRunStack = new ThreadLocal<List<TaskRun>>() {
        @Override
        protected List<TaskRun> initialValue() {
            return new ArrayList<>(10);
        }
    };

    /**
     * Invoke the task without state checks. Notify listeners and handle
     * exceptions. Set the future's result once the run is completed.
     *
     * @param taskRun
     */
    private void runNoChecks(TaskRun taskRun) {
        // Runs reached through _call's unrecoverable path have not passed through run, so the
        // runner is set here.
        if (taskRun.getRunHost() == null) {
            taskRun.setRunner(hostBase);
        }

        // Gives the task a private temporary store named after its run id; the store is removed
        // when the executor is closed in the finally block.
        InTaskExecutor executor = new InTaskExecutor(transformer, tempLocal, this,
                taskRegistry, taskRun.getTaskRunId(), taskRun.getContextPath());

        TaskRunId taskRunId = taskRun.getTaskRunId();
        // Pushed before invocation and popped in the finally block, so the stack stays balanced
        // even when the task throws.
        parentRunStack.get().add(taskRun);

        // Marks the run as active on this host for isRunning and taskActivity until the finally
        // block removes it.
        runningTaskIds.put(taskRunId, new TimeDelta(0L));

        TaskResult result = null;
        // beforeInvoke runs on the listeners before the task starts; afterInvoke and close follow
        // only when a result exists.
        FactoryList<TaskInvokeListener> listeners
                = listenerSources.open("taskRun", (l) -> l.beforeInvoke(taskRun));
        // Stop check registered for the length of the invocation with a ten-second TimeDelta; it
        // asks for a stop when the run is gone, cancelled or cannot be loaded.
        Closable voter = ThreadStatus.addStopCheckCached(TimeDelta.seconds(10), () -> {
            try {
                TaskRun current = taskRunDao.findById(taskRunId);
                if (current == null || current.isCancelled()) {
                    return true;
                }
                return false;
            } catch (Exception ex) {
                return true;
            }
        });

        try {

            executor.beforeTask();
            TaskRunThreadContext.beforeTask(this.taskRunDao, new TaskRunContext(taskRunId, hostBase, taskRun.getRunAttempts()));
            result = taskRun.invokeTask(executor);
            // Fatal failures are logged with their trace; in dev-mode the maximum attempts are
            // capped at the current count, so the run is not retried.
            if (result.isFailure() && result.getExceptionTrace().isType(FatalException.class)) {
                log.error("Task Run Fatal: " + taskRun.getTaskRunId(), result.getExceptionTrace().toThrowable());
            }
            if (result.isFailure() && devMode) {
                taskRun.setMaxAttempts(taskRun.getRunAttempts());
                log.error("Task Run Error: " + taskRun.getTaskRunId(), result.getExceptionTrace().toThrowable());
            }
        } catch (TaskArgValueException ex) {
            log.error("Task Arg Error " + taskRun, ex);
            // Argument conversion fails the same way every time, so the failure is final.
            taskRun.setMaxAttempts(taskRun.getRunAttempts());
            result = taskRun.addAttemptFailed(ex);
        } catch (Throwable ex) {
            result = taskRun.addAttemptFailed(ex);
            if (taskRun.isCompleted()) {
                log.error("Task Failed:" + taskRun, ex);
            } else {
                log.debug("Task Error will retry:" + taskRun, ex);
            }
        } finally {
            // Cleanup runs whether or not the task threw: the stop check, the executor and its
            // temporary store, the parent stack, the running entry and the thread context.
            voter.close();
            executor.afterTask();
            executor.close();
            CollectionUtil.removeLast(parentRunStack.get());
            runningTaskIds.remove(taskRunId);
            TaskRunThreadContext.afterTask();
        }
        if (result != null) {
            TaskResult taskResult = result;
            listeners.forEach((l, part) -> l.afterInvoke(part, taskRun, taskResult));
            listeners.close();
        }

        // The future is set once the run is completed, whether it succeeded or failed for the last
        // time. For unrecoverable in-caller methods it is always set, because _call returns that
        // future at once. Otherwise it waits for a later attempt.
        if ((result != null && taskRun.isCompleted())
                || taskRun.getTaskMethod().isRunInCallerUnrecoverable()) {
            taskRun.getTaskFuture().setResult(result);
        }
    }

    /**
     * The DAO updates the runs that depend on the completed one and returns those that changed;
     * each with work left is submitted, which may run it on this thread.
     */
    private void notifyOnComplete(TaskRun completedTaskRun) throws Exception {
        List<TaskRun> changedTask = this.taskRunDao.updateDependantsAndGetChanged(completedTaskRun);
        for (TaskRun task : changedTask) {
            if (task.hasWorkTodo()) {
                this.submit(task);
            }
        }
    }

    @Override
    public TaskActivity taskActivity(TaskRunId taskRunId) throws RmiFatalException, RmiRecoverableException {
        if (taskRunId == null || taskRunId.isEmpty()) {
            return new TaskActivity(TaskRunId.NULL, true, TimeDelta.ZERO);
        }
        TimeDelta lastActivity = this.runningTaskIds.get(taskRunId);
        if (lastActivity != null) {
            return new TaskActivity(taskRunId, true, lastActivity);
        } else {
            return new TaskActivity(taskRunId, false, TimeDelta.ZERO);
        }
    }

}
