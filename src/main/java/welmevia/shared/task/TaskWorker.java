/*
 * Runs one worker thread that polls the prioritized task queues, turns each message into a stored
 * task run, then drops, moves, defers or executes it. run repeats readMessage and processMessage
 * until keepRunning is false or the shared shutdown breaker trips. processMessage saves or loads
 * the run, checks its state, sets a thread timeout and queue lock, calls the TaskRunner and
 * deletes the message after a normal return. Volatile status fields written here are read by
 * monitors through toString, toDataMap and the getters.
 */
package welmevia.shared.task;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.StopInstancesRequest;
import com.amazonaws.util.EC2MetadataUtils;

import welmevia.shared.aws.SQueueItem;
import welmevia.shared.collection.stats.TimeCounter;
import welmevia.shared.concurrent.Breaker;
import welmevia.shared.concurrent.Statusable;
import welmevia.shared.concurrent.ThreadTimeout;
import welmevia.shared.dao.DaoVersionException;
import welmevia.shared.queue.SQueue;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.util.BackoffStrategy;
import welmevia.shared.util.ClosableSet;
import welmevia.shared.util.ExponentialBackoffStrategy;
import welmevia.shared.util.FactorySource;
import welmevia.shared.util.NoJitter;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * The queue processer and runner.
 * <p/>
 * Object managed by a {@link TaskWorkerPool}
 */
public class TaskWorker implements Runnable, Statusable {

    /**
     * Max time to process any item from the queue.  The lock timeout will be extended
     * if the task-method requires more than default.  See {@link welmevia.shared.task.TaskTimeout}.
     */
    final static TimeDelta LOCK_TIMEOUT_DEFAULT = TimeDelta.minutes(4);

    private final static Logger log = Logger.getLogger(TaskWorker.class);
    /**
     * Every read failure is logged at info; the tenth within one readMessage call is logged again
     * at error level.
     */
    private final static int MAX_ERROR_COUNT = 10;
    private final String host;
    private final TaskRunner runner;
    private final FactorySource<TaskRunDao> dbSource;
    private final TaskWorkerQueueSet queueSet;
    private final Breaker shutdownBreaker;
    private final Date created = new Date();
    /**
     * Set once the run is saved or loaded and reset in processMessage's finally, so other threads
     * can see which run this worker holds.
     */
    private volatile TaskRunId statusTaskRunId = null;
    private volatile Status status = Status.ALIVE;
    private volatile String runningThreadName = null;
    private volatile String statusLine = "Init";
    private volatile Date statusLineChange = new Date();
    /**
     * Cleared only by runOnceMode; run's loop and readMessage's poll loop test it after each pass,
     * so when false each makes at most one pass.
     */
    private volatile boolean keepRunning = true;
    private final TimeCounter lastHourCounter = TimeCounter.lastHourCounter();
    private final AtomicInteger completedTasks = new AtomicInteger();

    public TaskWorker(String hostname, TaskRunner runner, FactorySource<TaskRunDao> dbSource, TaskWorkerQueueSet queueSet, Breaker shutdownBreaker) {
        this.host = hostname;
        this.runner = runner;
        this.dbSource = dbSource;
        this.queueSet = queueSet;
        this.shutdownBreaker = shutdownBreaker;
    }

    public TaskWorker runOnceMode() {
        log.error("In run once mode!");
        this.keepRunning = false;
        return this;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return String.format("%s: %s (%s) (Last Hour: %,d processed / %1.3f TPM)",
                runningThreadName == null ? "?" : runningThreadName, statusLine, TimeDelta.toRelativeString(statusLineChange),
                lastHourCounter.getTotal(), lastHourCounter.getAverage());
    }

    public Map<String, Object> toDataMap() {
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("threadName", runningThreadName == null ? "?" : runningThreadName);
        dataMap.put("status", statusLine);
        dataMap.put("lastChange", TimeDelta.toRelativeString(statusLineChange));
        dataMap.put("processedInLastHour", lastHourCounter.getTotal());
        dataMap.put("averageInLastHour", lastHourCounter.getAverage());
        return dataMap;
    }

    @Override
    public void run() {
        runningThreadName = Thread.currentThread().getName();
        try {
            do {
                try {
                    QueueMessage message = readMessage();
                    if (message != null) {
                        processMessage(message);
                    }
                } catch (InterruptedException ex) {
                    log.error("Shutting down");
                    break;
                } catch (Exception ex) {
                    try {
                        log.error("Error Processing/Receiving Task ", ex);
                    } catch (NullPointerException ex2) {
                        // stop when logging itself fails
                        break;
                    }
                }
            } while (keepRunning);
            updateStatusLine("DEAD, Last: " + statusLine);
        } catch (Throwable ex) {
            updateStatusLine("DEAD, last: " + statusLine + "; Ex: " + ReflectUtil.toStringFull(ex));
        } finally {
            status = Status.DEAD;
        }
    }

    QueueMessage readMessage() throws InterruptedException {
        updateStatusLine("Waiting For Task");
        // retries drives the backoff and counts failed reads and empty passes alike; errorCount
        // counts failures only; both restart at zero on each call.
        int retries = 0;
        int errorCount = 0;
        // One holder is reused across priorities; queue and priority are set before take so the
        // catch can name the failing queue and a returned message carries its priority.
        QueueMessage message = new QueueMessage();
        BackoffStrategy backoffStrategy = new ExponentialBackoffStrategy(TimeDelta.seconds(1), TimeDelta.seconds(10), NoJitter.INSTANCE);
        poll:
        do {
            if (shutdownBreaker.isBroken()) {
                throw new InterruptedException("Shutting Down");
            }
            // The first queue in TaskPriority.ordered() sequence that yields an item wins; later
            // queues are read only when earlier ones return nothing.
            for (TaskPriority priority : TaskPriority.ordered()) {
                message.queue = queueSet.get(priority);
                message.priority = priority;
                try {
                    message.item = queueSet.get(priority).take(LOCK_TIMEOUT_DEFAULT);
                    if (message.item != null) {
                        return message;
                    }
                } catch (Exception ex) {
                    errorCount++;
                    String errorMessage = String.format("Exception Queue(%s).readMessage", message.queue.getQueueName());
                    log.info(errorMessage, ex);
                    if (errorCount == MAX_ERROR_COUNT) {
                        log.error(errorMessage, ex);
                    }
                    retries++;
                    TimeDelta waitTime = backoffStrategy.getDelayDelta(retries);
                    updateStatusLine(String.format("Waiting(%s) for Task, Error #%,d: %s", waitTime.toStringShort(),
                            errorCount, ReflectUtil.toStringWithTraceLine(ex)));
                    waitTime.sleepWithInterrupt();
                    // already waited; skip the empty-queue backoff
                    continue poll;
                }
            }
            // Reached only when every queue returned null this pass; the sleep uses the shared
            // retry count, e.g. two failures then one empty pass sleep for retry 3.
            retries++;
            if (log.isDebugEnabled()) {
                log.debug(String.format("%s: No tasks found in queue (retry %d)", Thread.currentThread().getName(), retries));
            }
            backoffStrategy.sleepForDelay(retries);
        } while (keepRunning);
        // null comes back only once keepRunning is false, as in run-once mode after a pass that
        // found nothing or failed; run then skips processing.
        return null;
    }

    private void processMessage(QueueMessage message) {
        final TaskMessage payload = message.item.get();
        updateStatusLine("Loading message " + payload);
        if (log.isDebugEnabled()) {
            log.debug("Task Received: " + payload);
        }
        TaskRun taskRun;
        SQueue<TaskMessage> queue = message.queue;
        try {
            // Get task object
            try (ClosableSet closableSet = new ClosableSet(getClass(), "getTask")) {
                TaskRunDao dao = closableSet.getInstance(dbSource);
                TaskRunId taskRunId;
                // A new-task message carries a request, so the run is created here with this host
                // and the priority of the queue it came from; other messages carry a stored run's
                // id.
                if (payload.isNewTask()) {
                    TaskRequest request = payload.toTaskRequest();
                    taskRun = dao.saveNew(host, message.priority, request.getTaskName(), request.getArgs(),
                            request.getContextPath());
                    taskRunId = taskRun.getTaskRunId();
                } else {
                    taskRunId = payload.toTaskRunId();
                    taskRun = dao.findById(taskRunId);
                }
                statusTaskRunId = taskRunId;
            }

            // check task state
            if (taskRun == null || taskRun.isWorkDone() || taskRun.isCompleted() || taskRun.hasErrorMessages() || taskRun.isCancelled()) {
                // Missing, finished, errored or cancelled runs have nothing left to do, so their
                // message is removed without running; only the error case is logged.
                queue.delete(message.item);
                if (taskRun != null && taskRun.hasErrorMessages()) {
                    log.error("Task removed from queue errors: " + taskRun.getTaskRunId() + " \n" + StringUtil.join(taskRun.getErrorMessages(), "\n"));
                }
                return;
            }
            // A run with effective priority LOW that arrived on the HIGH queue is moved: its
            // message is deleted and the same payload is added to the LOW queue.
            if (taskRun.getEffectivePriority() == TaskPriority.LOW && message.priority == TaskPriority.HIGH) {
                queue.delete(message.item);
                queueSet.get(TaskPriority.LOW).add(payload);
                return;
            }

            // check state against message and queue
            Date now = new Date();
            // A run not yet due keeps its message locked until it is due, so it is not handed out
            // early; one that ran too recently is held for TaskRun.RETRY_TIME.
            if (!taskRun.isTimeToRun(now)) {
                queue.extendLock(message.item, taskRun.getDeltaToRun(now));
                return;
            } else if (taskRun.hasRunTooRecently()) {
                message.queue.extendLock(message.item, TaskRun.RETRY_TIME);
                return;
            } else if (taskRun.isBlocked()) {
                queue.delete(message.item);
                return;
            }
            TimeDelta extendedTimeout = taskRun.getTimeout();
            boolean extendTimeout = (extendedTimeout != null && extendedTimeout.isMoreThan(LOCK_TIMEOUT_DEFAULT));
            // The larger of the task's own timeout and the default is used: 10 minutes gives 10
            // and sets extendTimeout, while 2 minutes or none gives the default 4.
            final TimeDelta timeout = (extendTimeout) ? extendedTimeout : LOCK_TIMEOUT_DEFAULT;

            TimeDelta remainingRunTime = timeout.minus(TimeDelta.toNow(taskRun.getRunStarted()));
            // A run marked running and still inside its timeout is left alone. With a 10-minute
            // timeout started 3 minutes ago, 7 minutes remain, which is above the default, so the
            // lock is extended by 7; with 2 remaining, the current lock stands.
            if (taskRun.isRunning() && remainingRunTime.isGreaterThanZero()) {
                if (remainingRunTime.isMoreThan(LOCK_TIMEOUT_DEFAULT)) {
                    queue.extendLock(message.item, remainingRunTime);
                }
                return;
            }

            // skip when another host is running this task
            if (runner.isRunning(taskRun)) {
                // The message is not deleted, so it is offered again after its lock runs out.
                updateStatusLine("Skipping " + statusTaskRunId + " Running on other host");
                return;
            }

            ThreadTimeout.setTimeout(timeout);
            if (extendTimeout) {
                try {
                    queue.extendLock(message.item, extendedTimeout);
                } catch (IOException ex) {
                    log.warn(String.format("Error Setting MessageTimeout(%s) for Task(%s): %s", extendedTimeout,
                            taskRun.getTaskRunId(), ReflectUtil.getMessage(ex)));
                }
            }
            updateStatusLine("Start " + statusTaskRunId);
            // If run throws, the delete below is skipped and the message stays queued for a later
            // attempt, while the catch blocks log it.
            runner.run(taskRun);

            queue.delete(message.item);
            lastHourCounter.increment();
            completedTasks.incrementAndGet();
            // Success here means run returned normally; the attempt's own outcome is checked next
            // only to catch a full disk.
            updateStatusLine("Done " + statusTaskRunId + " Success");
            if (taskRun.getLastRunAttempt() != null && !taskRun.getLastRunAttempt().isSuccess()) {
                Throwable lastException = taskRun.getLastRunAttempt().getThrowable();
                if (ReflectUtil.containsMessage(lastException, "No space left on device")) {
                    String ec2InstanceId = null;
                    try {
                        ec2InstanceId = EC2MetadataUtils.getInstanceId();
                    } catch (Exception ex) {
                        log.error("unable to fetch EC2 instance id", ex);
                    }

                    // This path ends the process: the broken breaker stops the other workers at
                    // their next poll, and after a ten-second wait this instance is asked to stop.
                    log.fatal("WORKER OUT OF DISK SPACE!!! SHUTTING DOWN (EC2 INSTANCE "+ec2InstanceId+")");

                    // stop the other worker threads
                    shutdownBreaker.breakIt();

                    // give in-flight reads/writes a chance to finish or fail
                    TimeDelta.seconds(10).sleep();

                    try {
                        if (StringUtil.isNotEmpty(ec2InstanceId)) {
                            final AmazonEC2 ec2 = AmazonEC2ClientBuilder.defaultClient();
                            final StopInstancesRequest request = new StopInstancesRequest()
                                    .withInstanceIds(ec2InstanceId);
                            ec2.stopInstances(request);
                        }
                    } finally {
                        // exit runs in finally so the process ends even if building the EC2 client
                        // or the stop request throws.
                        System.exit(-100);
                    }
                }
            }
        } catch (DaoVersionException ex) {
            // Version mismatches are logged as warnings and other failures as errors; either way
            // the status line records the outcome against the current run id.
            log.warn("Warn Version-Mismatch: " + message.item.get(), ex);
            updateStatusLine("Done " + statusTaskRunId + " Version-Mismatch");
        } catch (Exception ex) {
            log.error("Error Invoking Task: " + message.item.get(), ex);
            updateStatusLine("Done " + statusTaskRunId + " Error");
        } finally {
            // Cleared on every exit so the next task on this thread starts without the old run id
            // or timeout.
            statusTaskRunId = null;
            ThreadTimeout.clearTimeout();
        }
    }

    private void updateStatusLine(String status) {
        this.statusLine = status;
        this.statusLineChange = new Date();
    }

    public TaskRunId getStatusTaskRunId() {
        return statusTaskRunId;
    }

    public Date getCreated() {
        return created;
    }

    int getCompletedCount() {
        return completedTasks.get();
    }

    int getLastHourCompletedCount() {
        return lastHourCounter.getTotal();
    }

    double getLastHourCountPerMinute() {
        return lastHourCounter.getAverage();
    }

    /**
     * Ties a taken item to its source queue and priority for processMessage's deletes, lock
     * extensions and requeues.
     */
    static class QueueMessage {

        TaskPriority priority;
        SQueue<TaskMessage> queue;
        SQueueItem<TaskMessage> item;

        void delete() throws IOException {
            queue.delete(item);
        }
    }
}
