/*
 * Puts stalled task runs back onto the task executor in the background. start schedules three
 * passes: one old-task pass five minutes in, a delayed-task pass every hour and an old-task pass
 * every day, each wrapped in a TimedGatedRunnable that shares the gate. stop sets halt and shuts
 * the scheduler down. Every pass returns at once while halted or while the enabled reference is
 * false. Each pass gets its DAO and executor from factory sources through a ClosableSet that it
 * closes at the end, then logs how many runs it requeued together with the ids kept in a buffer
 * created with a limit of 10.
 */
package welmevia.shared.task;

import welmevia.shared.collection.Buffer;
import welmevia.shared.collection.Buffers;
import welmevia.shared.collection.Pages;
import welmevia.shared.collection.Ref;
import welmevia.shared.concurrent.Gate;
import welmevia.shared.concurrent.ScheduledExecutor;
import welmevia.shared.concurrent.TimedGatedRunnable;
import welmevia.shared.util.ClosableSet;
import welmevia.shared.util.DateTrunc;
import welmevia.shared.util.FactorySource;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class TaskMonitor {
    private static final Logger log = Logger.getLogger(TaskMonitor.class);
    private final ScheduledExecutor executor = new ScheduledExecutor("task-monitor", 1);
    private final FactorySource<TaskRunDao> taskRunDaoFactorySource;
    private final FactorySource<TaskExecutor> taskExecutorFactorySource;
    private final Gate gate;
    private final TaskQueueSet queueSet;
    private final Ref<Boolean> enabled;
    /**
     * Starts true so that no pass does any work before start. It is volatile because stop writes
     * it on one thread while the scheduler thread reads it.
     */
    private volatile boolean halt = true;

    public TaskMonitor(FactorySource<TaskRunDao> taskRunDaoFactorySource, FactorySource<TaskExecutor> taskExecutorFactorySource,
            Gate gate, TaskQueueSet queueSet, Ref<Boolean> enabled) {
        this.taskRunDaoFactorySource = taskRunDaoFactorySource;
        this.taskExecutorFactorySource = taskExecutorFactorySource;
        this.gate = gate;
        this.queueSet = queueSet;
        this.enabled = enabled;
    }

    /**
     * The one-off first pass uses RunAttempt.FIRST, which loads up to 1000 runs, while the daily
     * pass uses NOT_FIRST, which loads up to 2000.
     */
    public void start() {
        halt = false;
        executor.executeOnce(TimeDelta.minutes(5), new TimedGatedRunnable(gate, "old", DateTrunc.DAY) {
            @Override
            public void execute() {
                requeueOldTask(RunAttempt.FIRST);
            }
        });

        executor.executeEvery(TimeDelta.hours(1), new TimedGatedRunnable(gate, "delayed", DateTrunc.HOUR) {
            @Override
            public void execute() {
                requeueDelayTask();
            }
        });

        executor.executeEvery(TimeDelta.days(1), new TimedGatedRunnable(gate, "old", DateTrunc.DAY) {
            @Override
            public void execute() {
                requeueOldTask(RunAttempt.NOT_FIRST);
            }
        });
    }

    public void stop() {
        halt = true;
        executor.shutdown();
    }

    /**
     * Passed to getWorkTodo as a cutoff thirty minutes before the current time.
     */
    private static final TimeDelta REQUEUE_OLDER_THAN = TimeDelta.minutes(30);

    /**
     * Only runs when the total across all queues is below 50. It requeues runs without error
     * messages whose task is runUnique, delayed or unique, provided they are not scheduled for
     * later and not still running within their timeout.
     */
    public void requeueDelayTask() {
        if (halt) {
            return;
        }
        if (!enabled.get()) {
            return;
        }
        ClosableSet closableSet = new ClosableSet(this.getClass(), "requeueDelay");
        try {
            TaskRunDao taskRunDao = closableSet.getInstance(taskRunDaoFactorySource);

            int queueSize = queueSet.getTotalSizeAll();
            if (queueSize < 50) {
                int totalRequeued = 0;

                TaskExecutor executor = closableSet.getInstance(taskExecutorFactorySource);
                Buffer<TaskRunId> idList = Buffers.keepFirstRemoveFromTail(10);
                // Pages.all goes through the getWorkTodo results, requested with a size of 200, in
                // a single loop.
                for (TaskRun taskRun : Pages.all(taskRunDao.getWorkTodo(200, REQUEUE_OLDER_THAN.subtractFromNow()))) {
                    if (taskRun.hasErrorMessages()) {
                        continue;
                    }
                    if (!(taskRun.getTaskMethod().isRunUnique() || taskRun.getTaskMethod().isDelay() || taskRun.getTaskMethod().isUnique())) {
                        continue;
                    }

                    // Preconditions are rechecked before the run's schedule and running state are
                    // looked at.
                    taskRunDao.checkPreconditions(taskRun);
                    Date now = new Date();
                    Date runAt = taskRun.getRunAt();
                    // Runs due in the future are skipped. Those more than 8 hours ahead are also
                    // logged: at 10:00, a run due at 19:00 is warned about and still skipped.
                    if (runAt != null && runAt.after(now)) {
                        Date tooFarFuture = new Date(now.getTime() + TimeDelta.HOUR * 8L);
                        if (runAt.after(tooFarFuture)) {
                            log.warn(String.format("%s is scheduled too far into the future. Current time: %tc, Scheduled time: %tc",
                                    taskRun.getTaskRunId(), now, runAt));
                        }

                        continue;
                    }

                    TimeDelta timeout = taskRun.getTimeout();
                    if (timeout == null)
                        timeout = TaskWorker.LOCK_TIMEOUT_DEFAULT;
                    // A run that is still running is left alone until its run time is greater than
                    // its timeout, which defaults to LOCK_TIMEOUT_DEFAULT. With a 30-minute
                    // timeout, a run at 20 or 30 minutes is skipped and one at 40 minutes is
                    // requeued.
                    if (taskRun.isRunning() && !timeout.isLessThan(taskRun.getRunTime())) {
                        continue;
                    }

                    // requeue task
                    idList.add(taskRun.getTaskRunId());
                    executor.submit(taskRun);
                    totalRequeued++;
                }

                if (totalRequeued > 0) {
                    idList.sort();
                    log.warn(String.format("Requeued %,d tasks, First %,d:%n  %s", totalRequeued, idList.size(),
                            StringUtil.toStringNumbered(idList, "  %d:%s\n")));
                }
            }
        } catch (Exception ex) {
            // Any exception ends the pass. The summary is inside the try block, so runs submitted
            // before the failure are not reported.
            log.error("Error requeueing delay task", ex);
        } finally {
            closableSet.close();
        }
    }

    /**
     * Chooses the search limit for requeueOldTask.
     */
    static enum RunAttempt {
        FIRST, NOT_FIRST
    }

    /**
     * Works in two phases with separate ClosableSets: it loads uncompleted, uncancelled runs
     * created more than a day ago and closes the DAO, then requeues eligible runs through the
     * executor.
     */
    public void requeueOldTask(RunAttempt runAttempt) {
        if (halt) {
            return;
        }
        if (!enabled.get()) {
            return;
        }

        final List<TaskRun> taskRuns;
        TimeDelta age = TimeDelta.days(1);
        ClosableSet closableSet = new ClosableSet(this.getClass(), "loadOldTask");
        try {
            TaskRunDao taskRunDao = closableSet.getInstance(taskRunDaoFactorySource);
            TaskRunSearch search = new TaskRunSearch();
            search.setShowCompleted(false);
            search.setShowCancelled(false);
            search.setShowArgFailed(false);
            search.setShowFailed(null);
            search.setCreatedBefore(age);
            if (runAttempt == RunAttempt.FIRST) {
                search.setLimit(1000);
            } else {
                search.setLimit(2000);
            }
            taskRuns = taskRunDao.find(search).getList();
        } catch (Exception ex) {
            log.error("Error Loading old task", ex);
            return;
        } finally {
            closableSet.close();
        }

        Buffer<TaskRunId> idList = Buffers.keepFirstRemoveFromTail(10);
        int count = 0;

        closableSet = new ClosableSet(this.getClass(), "requeue");
        try {
            TaskExecutor executor = closableSet.getInstance(taskExecutorFactorySource);
            // The in-memory checks skip runs with error messages, runs whose work is done,
            // cancelled runs and runs that failed while blocked.
            for (TaskRun taskRun : taskRuns) {
                if (taskRun.hasErrorMessages()) {
                    continue;
                }
                if (taskRun.isWorkDone()) {
                    continue;
                }
                if (taskRun.isCancelled()) {
                    continue;
                }
                if (taskRun.isBlockFailed()) {
                    continue;
                }

                // Each run gets its own set, so any DAO opened for that run is closed before the
                // next run is handled.
                ClosableSet innerSet = new ClosableSet(this.getClass(), "data");
                try {
                    // A runInCallerUnrecoverable run that is still open after a day is recorded as
                    // a failed attempt and saved, and it is never requeued.
                    if (taskRun.getTaskMethod().isRunInCallerUnrecoverable()) {
                        // set to fail
                        taskRun.addAttemptFailed(new Exception("RunInCallerUnrecoverable never completed!"));
                        TaskRunDao taskRunDao = innerSet.getInstance(taskRunDaoFactorySource);
                        taskRunDao.updateRunResult(taskRun);
                        continue;
                    }

                    // blocked tasks get their preconditions rechecked before requeueing
                    if (taskRun.isBlocked()) {
                        TaskRunDao taskRunDao = innerSet.getInstance(taskRunDaoFactorySource);
                        taskRunDao.checkPreconditions(taskRun);

                        // if still blocked then move to next task
                        if (taskRun.isBlocked()) {
                            continue;
                        }
                    }
                } finally {
                    innerSet.close();
                }

                // requeue old task
                idList.add(taskRun.getTaskRunId());
                count++;
                executor.submit(taskRun);
            }
        } catch (Exception ex) {
            log.error("Error requeueing old task", ex);
        } finally {
            closableSet.close();
        }

        // Reported at error level, unlike the delayed pass, which uses warn.
        if (count > 0) {
            idList.sort();
            log.error(String.format("TASK OLD: %,d Task older than %s requeued, First %d:%n  %s", count, age.toStringShort(),
                    idList.size(), StringUtil.toStringNumbered(idList, "  %d:%s\n")));
        }
    }
}
