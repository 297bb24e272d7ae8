/*
 * Contract for running tasks. call starts a named task with arguments in a context, at an optional
 * priority, and returns a TaskFuture. submit re-runs an existing TaskRun, send delivers an object
 * to a context, and runInCaller toggles in-caller execution.
 */
package welmevia.shared.task;

import welmevia.shared.util.ContextPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TaskInvoker {

    TaskFuture call(@Nullable TaskPriority priority, @NotNull ContextPath contextPath, @NotNull String taskName, Object arguments);

    void submit(TaskRun taskRun) throws Exception;

    void send(@NotNull ContextPath contextPath, @NotNull Object task) throws Exception;

    boolean runInCaller(boolean enabled);
    boolean isRunInCaller();

}
