/*
 * Gives a running task its context: the transformer, the registry, its run id, its context path
 * and a temporary local store of its own. It also lets the task start further tasks through a
 * TaskBuilder bound to the same invoker and context. AwsTaskInvoker creates one per invocation and
 * closes it in a finally block, which removes the temporary store.
 */
package welmevia.shared.task;

import welmevia.shared.io.filestore.FileStore;
import welmevia.shared.io.filestore.FileStoreUtil;
import welmevia.shared.transform.Transformer;
import welmevia.shared.util.ContextPath;
import welmevia.shared.util.StringUtil;

public class InTaskExecutor implements TaskCaller {

    private final Transformer transformer;
    private final FileStore tempLocal;
    private final TaskInvoker invoker;
    private final TaskRegistry registry;
    private final TaskRunId taskRunId;
    private final ContextPath contextPath;

    public InTaskExecutor(Transformer transformer, FileStore tempLocal,
            TaskInvoker invoker, TaskRegistry registry, TaskRunId currentTaskId, ContextPath contextPath) {
        this.transformer = transformer;
        this.invoker = invoker;
        this.registry = registry;
        this.taskRunId = currentTaskId;
        this.contextPath = contextPath;
        // Only a local store is accepted, so each run's scratch files stay on this host.
        if (!tempLocal.isLocalFileSystem()) {
            throw new IllegalArgumentException("Not local FileStore: " + tempLocal);
        }
        // Depends on taskRunId being assigned above; the subdirectory name is derived from the run
        // id through toFilename.
        this.tempLocal = tempLocal.newStore(StringUtil.toFilename(taskRunId.getValue()));
    }

    public void close() {
        FileStoreUtil.removeQuiet(tempLocal);
    }

    public FileStore getTempLocal() {
        return tempLocal;
    }

    public ContextPath getContextPath() {
        return contextPath;
    }

    public Transformer getTransformer() {
        return transformer;
    }

    public TaskRegistry getRegistry() {
        return registry;
    }

    public TaskRunId getTaskRunId() {
        return taskRunId;
    }

    /**
     * Returns a future already completed with the value and no error, so a task can produce a
     * future-typed result without starting another task.
     */
    public <T> TaskFuture<T> wrapResult(T value) {
        TaskFuture future = TaskFuture.newInstance(taskRunId);
        future.setResult(TaskResult.wrap(taskRunId, value, null));
        return future;
    }

    void beforeTask() {

    }

    void afterTask() {

    }

    @Override
    public TaskBuilder newTask() {
        return new TaskBuilder(transformer, registry, invoker).
                context(contextPath);
    }

    public <T> T submit(Class<T> taskPublicInterface) {
        return newTask().proxy(taskPublicInterface);
    }

    public <T> T submit(Class<T> taskPublicInterface, ContextPath contextPath) {
        return newTask().context(contextPath).proxy(taskPublicInterface);
    }

    public <T> T submit(String taskName, Class<T> taskPublicInterface) {
        return newTask().task(taskName).proxy(taskPublicInterface);
    }

}
