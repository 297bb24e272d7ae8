/*
 * Front end for issuing tasks. Builder-based calls (newTask and the submit overloads that take
 * names, interfaces or contexts) go through the TaskCaller. Re-submitting an existing TaskRun and
 * sending messages go to the TaskInvoker, with any exception rethrown as FatalException. The
 * runInCaller toggle is forwarded to the invoker only.
 */
package welmevia.shared.task;

import welmevia.shared.util.ContextPath;
import welmevia.shared.util.FatalException;

public class TaskExecutor implements TaskCaller {

    private TaskInvoker invoker;
    private TaskCaller caller;

    public TaskExecutor(TaskInvoker invoker, TaskCaller caller) {
        this.invoker = invoker;
        this.caller = caller;
    }

    public void runInCaller(boolean enabled) {
        invoker.runInCaller(enabled);
    }

    public boolean isRunInCaller() {
        return invoker.isRunInCaller();
    }

    /* (non-Javadoc)
     * @see welmevia.shared.task.TaskCaller#newTask()
     */
    @Override
    public TaskBuilder newTask(){
        return caller.newTask();
    }

    /**
     * Submit a task.
     */
    public <T> T submit(Class<T> taskPublicInterface, ContextPath contextPath){
        // Returns a proxy of the interface bound to contextPath. No task name is set on the
        // builder, unlike the name-taking overload below.
        return newTask().context(contextPath).proxy(taskPublicInterface);
    }

    /**
     * Re-issues the same task name and arguments in the same context. It then stores the new run's
     * id on the original run as its next id, linking the original to its copy.
     */
    public TaskFuture submitCopy(TaskRun taskRun) {
        TaskFuture nextFuture = newTask()
            .context(taskRun.getContextPath())
            .task(taskRun.getTaskName())
            .invoke(taskRun.getArguments())
        ;
        taskRun.setNextId(nextFuture.getTaskRunId());
        return nextFuture;
    }

    /**
     * Call a task.
     */
    public TaskFuture submit(String taskName, ContextPath contextPath, Object ... args){
        return newTask().context(contextPath).task(taskName).invoke(args);
    }


    /**
     * Submit a task.
     */
    public <T> T submit(String taskName, Class<T> taskPublicInterface, ContextPath contextPath){
        return newTask().context(contextPath).task(taskName).proxy(taskPublicInterface);
    }

    /**
     * Submits an existing task run to the invoker.
     * @throws FatalException if the invoker fails
     */
    public void submit(TaskRun taskRun){
        try {
            invoker.submit(taskRun);
        } catch (Exception ex) {
            throw new FatalException(ex);
        }
    }

    /**
     * Send a message to a ContextPath.
     * @throws FatalException if the invoker fails
     */
    public void send(ContextPath context, Object task){
        try {
            invoker.send(context, task);
        } catch (Exception ex) {
            throw new FatalException(ex);
        }
    }

}
