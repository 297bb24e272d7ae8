/*
 * Lets a worker check whether a run is active, then execute it.
 */
package welmevia.shared.task;

public interface TaskRunner {

    boolean isRunning(TaskRun taskRun);

    void run(TaskRun taskRun) throws Exception;
}
