/*
 * Turns an incoming event into a submitted task run. The constructor checks that the reflected
 * method has at least one ContextPathElement parameter and reads the task name from its Task
 * annotation. onEvent maps the event payload to arguments, builds a ContextPath from the
 * ContextPathElement arguments, and submits the named task. It returns the run id from the
 * TaskFuture. The executor is obtained per event through a ClosableSet, which is closed in finally
 * whether submission succeeds or throws.
 */
package welmevia.shared.event;

import welmevia.shared.collection.ArrayUtil;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.reflect.parameter.ParameterSet;
import welmevia.shared.reflect.parameter.ParameterSetMapping;
import welmevia.shared.task.Task;
import welmevia.shared.task.TaskCaller;
import welmevia.shared.task.TaskExecutor;
import welmevia.shared.task.TaskFuture;
import welmevia.shared.util.ClosableSet;
import welmevia.shared.util.ContextPath;
import welmevia.shared.util.ContextPathElement;
import welmevia.shared.util.FactorySource;
import welmevia.shared.util.FatalException;

import java.lang.reflect.Method;

public class TaskAnnotatedEventListener implements EventListener
{
    private final FactorySource<TaskExecutor> executorFS;
    private final ParameterSetMapping parameterSetFactory;
    private final String taskName;


    @Override public String toString()
    {
        return String.format("Task(%s)",taskName);
    }


    public TaskAnnotatedEventListener(final FactorySource<TaskExecutor> executorFS,
                                      final Method method,
                                      final ParameterSetMapping parameterSetFactory)
    {
        this.executorFS = executorFS;
        this.parameterSetFactory = parameterSetFactory;

        // Only declared parameter types are scanned, so a method without any ContextPathElement
        // parameter is rejected here with a FatalException instead of failing when an event
        // arrives.
        final Class[] argTypes = method.getParameterTypes();
        boolean hasContextPathArgs = false;
        for (Class argType : argTypes) {
            if (ContextPathElement.class.isAssignableFrom(argType)) {
                hasContextPathArgs = true;
            }
        }
        if (!hasContextPathArgs) {
            throw new FatalException(String.format("%s must have at least one argument which" +
                                                   " is an instance of %s",
                                                   ReflectUtil.toString(method),
                                                   ContextPathElement.class.getSimpleName()));
        }

        // getAnnotation returns null when Task is absent, so the method must carry Task or this
        // dereference throws NullPointerException.
        this.taskName = method.getAnnotation(Task.class).value();
    }


    public Object onEvent(final Event event) throws Exception
    {
        final ClosableSet closableSet = new ClosableSet(getClass(), "onEvent");

        try {
            final ParameterSet parameterSet = parameterSetFactory.toParameterSet(event.getPayload());
            Object[] args = parameterSet.toObjects();
            // A leading TaskCaller is dropped, so it neither contributes to the path nor reaches
            // submit.
            if (args[0] instanceof TaskCaller) {
                args = ArrayUtil.removeFirst(args);
            }

            // Elements are added in argument order; for arguments (a, "x", b), where a and b are
            // ContextPathElements, the path is a then b. The result of add is reassigned, so each
            // step builds on the previous one.
            ContextPath path = new ContextPath();
            for (Object arg:args) {
                if (arg instanceof ContextPathElement) {
                    path = path.add((ContextPathElement) arg);
                }
            }

            // The executor is taken through closableSet so the close in finally releases it.
            final TaskExecutor executor = closableSet.getInstance(executorFS);
            final TaskFuture future = executor.submit(taskName, path, args);
            return future.getTaskRunId();
        }
        finally {
            closableSet.close();
        }
    }
}
