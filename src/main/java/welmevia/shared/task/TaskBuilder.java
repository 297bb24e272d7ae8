/*
 * Fluent builder that collects a task name, context path, arguments and priority and passes them
 * to TaskInvoker.call, which returns a TaskFuture. Setters change this instance and return it, so
 * one chain builds one call; newTask starts an empty builder sharing the same transformer,
 * registry and invoker. proxy wraps an interface so that calling one of its methods selects or
 * checks the task name, stores the arguments and then either calls the task or, after captureArgs,
 * only records them. serialize and deserialize, plain or as JSON, carry the task name, parent id,
 * context and arguments, but not priority or captureArgs.
 */
package welmevia.shared.task;

import welmevia.shared.node.SModel;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeList;
import welmevia.shared.node.SNodeMap;
import welmevia.shared.reflect.ProxyBuilder;
import welmevia.shared.reflect.ProxyHandler;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.serialization.Syntax;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.Transformer;
import welmevia.shared.util.ContextPath;
import welmevia.shared.util.ContextPathElement;
import welmevia.shared.util.FatalException;

import java.lang.reflect.Method;

public class TaskBuilder
{
    private final Transformer transformer;
    private final TaskRegistry registry;
    private final TaskInvoker invoker;
    /**
     * Null until a context method runs; call rejects a null or empty path.
     */
    private ContextPath contextPath;
    private TaskRunId parentId;
    private String taskName;
    /**
     * Either the varargs array from args or the single object from argObj; serialize transforms
     * whichever is held into a list.
     */
    private Object args;
    /**
     * Left null unless set; call passes it to the invoker as it is.
     */
    private TaskPriority priority;
    private boolean captureArgs = false;

    public TaskBuilder(Transformer transformer, TaskRegistry registry, TaskInvoker invoker) {
        this.transformer = transformer;
        this.registry = registry;
        this.invoker = invoker;
    }

    /**
     * Fresh builder with no task, context, arguments or priority, so state from this one does not
     * leak into the next call.
     */
    public TaskBuilder newTask() {
        return new TaskBuilder(transformer, registry, invoker);
    }

    public TaskBuilder priorityLow() {
        this.priority = TaskPriority.LOW;
        return this;
    }

    public TaskBuilder priority(TaskPriority priority) {
        this.priority = priority;
        return this;
    }

    public TaskBuilder context(ContextPath contextPath) {
        this.contextPath = contextPath;
        return this;
    }

    /**
     * Starts from an empty path if none is set, then appends each element in order, assigning the
     * result of add back each time.
     */
    public TaskBuilder context(ContextPathElement...elements)
    {
        if (this.contextPath == null) {
            this.contextPath = new ContextPath();
        }
        for (ContextPathElement element : elements) {
            this.contextPath = contextPath.add(element);
        }
        return this;
    }

    /**
     * Appends a single key/value element, creating the path first when it is null.
     */
    public TaskBuilder context(String key, Object value)
    {
        if (this.contextPath == null) {
            this.contextPath = new ContextPath();
        }
        this.contextPath = contextPath.add(key, value);
        return this;
    }

    public TaskBuilder task(String taskName) {
        this.taskName = taskName;
        return this;
    }

    public TaskBuilder args(Object... args)
    {
        this.args = args;
        return this;
    }

    public TaskBuilder argObj(Object args)
    {
        this.args = args;
        return this;
    }

    /**
     * Checks in order: a missing task name raises NullPointerException, then a null or empty
     * context raises IllegalArgumentException; only then is the invoker called.
     */
    public TaskFuture call()
    {
        if (taskName == null) {
            throw new NullPointerException("Task not specified");
        }
        if (contextPath == null || contextPath.isEmpty()) {
            throw new IllegalArgumentException("ContextPath not specified");
        }
        return invoker.call(priority, contextPath, taskName, args);
    }

    public TaskFuture invoke(Object...args)
    {
        return args(args).call();
    }

    public TaskBuilder captureArgs() {
        this.captureArgs = true;
        return this;
    }

    /**
     * The proxy shares this builder's state: the first call through it with no preselected task
     * sets taskName, so later calls take the matching branch and must fit that same task method.
     */
    public <T> T proxy(final Class<T> proxyInterface)
    {
        Object instance = ProxyBuilder.newProxy(proxyInterface, new ProxyHandler() {
            @Override
            public String toString() {
                return String.format("Proxy(%s)", proxyInterface.getSimpleName());
            }

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
                // A task chosen beforehand with task() must match the invoked method's signature;
                // otherwise FatalException reports the expected return and parameter types.
                if (taskName != null) {
                    TaskMethod preSelectedMethod = registry.requireTaskMethod(taskName);
                    if (!preSelectedMethod.matches(method)) {
                        throw new FatalException(String.format("Does not match method %s, expected %s(%s)", ReflectUtil.toString(method), preSelectedMethod.getReturnType().getSimpleName(), ReflectUtil.toStringParameters(preSelectedMethod.getParameterTypes())));
                    }
                }
                else {
                    // No task chosen: the registry resolves the interface method to its task
                    // method and that task name is stored.
                    TaskMethod taskMethod = registry.requireTaskInterface(proxyInterface).requireTaskMethodFor(method);
                    task(taskMethod.getTaskName());
                }
                args(args);
                // With captureArgs the call is not made and null is returned; the recorded
                // arguments stay on the builder for serialize or a later call.
                if (captureArgs) {
                    return null;
                }
                else {
                    return call();
                }
            }});
        return proxyInterface.cast(instance);
    }

    /**
     * The task name must be read and found in the registry before the arguments, since they are
     * decoded against that method's parameter types; an unknown name fails there.
     */
    public TaskBuilder deserialize(SNodeMap data) throws TransformException
    {
        this.taskName = data.get("task", String.class);
        this.parentId = data.get("parentId", TaskRunId.class);
        this.contextPath = data.get("context", ContextPath.class);
        TaskMethod method = registry.requireTaskMethod(taskName);
        this.args = data.get("args", SNodeList.class).deserialize(method.getParameterTypes());
        return this;
    }

    /**
     * Keys match those read by deserialize: task, parentId, context and args.
     */
    public SNodeMap serialize() throws TransformException
    {
        SNodeMap map = new SNodeBuilder(transformer).newMap();
        map.put("task", taskName);
        map.put("parentId", parentId);
        map.put("context", contextPath);
        map.put("args", transformer.transformTo(args, SNodeList.class));
        return map;
    }

    public String serializeJson() throws TransformException {
        return Syntax.JSON.serialize(serialize().getModel());
    }

    /**
     * Parses the JSON into a model, wraps it as a node map and reuses deserialize, so the same
     * keys and registry lookup apply.
     */
    public TaskBuilder deserializeJson(String json) throws TransformException {
        SModel model = Syntax.JSON.deserialize(json);
        SNodeMap data = (SNodeMap)SNodeBuilder.wrapModel(transformer, model);
        return deserialize(data);
    }

}
