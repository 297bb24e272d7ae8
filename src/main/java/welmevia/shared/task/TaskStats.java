/*
 * Reports task metrics through a StatClient: per-task and per-site/queue completion counts, task
 * run time and queue delay, queue sizes and worker counts. forTesting wires a LogOnlyStatClient
 * with site and queue name test.
 */
package welmevia.shared.task;

import welmevia.shared.stats.LogOnlyStatClient;
import welmevia.shared.stats.StatClient;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

public class TaskStats {

    private final StatClient client;
    private final String siteName;
    private final String defaultQueueName;

    public static TaskStats forTesting() {
        return new TaskStats(new LogOnlyStatClient(), "test", "test");
    }

    public TaskStats(StatClient client, String siteName, String defaultQueueName) {
        this.client = client;
        this.siteName = siteName;
        this.defaultQueueName = defaultQueueName;
    }

    public void runCount(TaskRun taskRun) {
        client.increment("task", taskRun.getTaskName());
        String queueName = taskRun.getTaskMethod().getQueueName();
        // A task method with an empty queue name is counted under the default queue, so its
        // completions still land on a named queue.
        if (StringUtil.isEmpty(queueName)) {
            queueName = defaultQueueName;
        }
        client.increment("tasks-completed", "site:" + siteName, queueName);
    }

    public void runTime(TaskRun taskRun, TaskInvokeResult result) {
        client.setValue((int) result.getRunTime().getMills(), "task-runtime(ms)/" + taskRun.getTaskName());
        // Queue delay is the gap between creation and run start; for a delay task its configured
        // delay is subtracted. For example, a run started 330 s after creation with a 300 s delay
        // reports 30 s.
        TimeDelta queueDelay = new TimeDelta(taskRun.getRunStarted().getTime() - taskRun.getCreated().getTime());
        if (taskRun.isDelayTask()) {
            queueDelay = queueDelay.subtract(taskRun.getDelay());
            client.setValue(queueDelay.getSeconds(), "task-delay(s)", taskRun.getTaskName());
        } else {
            client.setValue(queueDelay.getSeconds(), "task-delay(s)", taskRun.getTaskName());
        }
    }

    public void queueSize(String queueName, int queueSize) {
        client.setValue(queueSize, "task-queue(size)/" + queueName);
    }

    public void workerCount(String autoScalingGroupName, int workerCount) {
        client.setValue(workerCount, "worker-count/" + autoScalingGroupName);
    }
}
