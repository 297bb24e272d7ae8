/*
 * Submits a named task each time a timer event fires, treating the event payload as a Date.
 * Without a time token, each run's context path gets one element keyed by the method's declaring
 * class name with the method name as value. After setTimeContextToken, the time is floored by the
 * rounding step, and the path instead gets a "time" element formatted with the given pattern. The
 * floored time is also what the parameter mapping turns into the task arguments. The executor and
 * the parameter set are both held by a ClosableSet that is closed in finally.
 */
package welmevia.shared.event;

import welmevia.shared.reflect.parameter.ParameterSetMapping;
import welmevia.shared.task.Task;
import welmevia.shared.task.TaskExecutor;
import welmevia.shared.task.TaskFuture;
import welmevia.shared.util.ClosableSet;
import welmevia.shared.util.ContextPath;
import welmevia.shared.util.DateUtil;
import welmevia.shared.util.FactorySource;
import welmevia.shared.util.TimeDelta;

import java.lang.reflect.Method;
import java.util.Date;

import org.apache.log4j.Logger;

public class TaskAnnotatedEventTimerListener implements EventListener
{
    private final static Logger log = Logger.getLogger(TaskAnnotatedEventTimerListener.class);

    private final FactorySource<TaskExecutor> executorFS;
    private final Method method;
    public final String taskName;
    /**
     * Empty base path that each event extends through a local variable.
     */
    private final ContextPath path;
    private final ParameterSetMapping parameterSetFactory;
    private String timeContextFormat = null;
    private TimeDelta roundTo = null;

    public TaskAnnotatedEventTimerListener(final FactorySource<TaskExecutor> executorFS,
            final Method method,
            final ParameterSetMapping parameterSetFactory)
    {
        this.executorFS = executorFS;
        this.method = method;
        this.taskName = method.getAnnotation(Task.class).value();
        this.parameterSetFactory = parameterSetFactory;
        this.path = new ContextPath();
    }


    @Override
    public String toString()
    {
        return String.format("Task(%s)", taskName);
    }


    /**
     * roundTo decides the path shape: a non-null value switches to the "time" element, and format
     * is only used in that case. Passing null for roundTo restores the class/method element.
     */
    public void setTimeContextToken(String format, TimeDelta roundTo)
    {
        this.timeContextFormat = format;
        this.roundTo = roundTo;
    }


    public Object onEvent(final Event event) throws Exception
    {
        final ClosableSet closableSet = new ClosableSet(getClass(), "onEvent");

        try {
            final TaskExecutor executor = closableSet.getInstance(executorFS);

            ContextPath path = this.path;
            Date time = (Date) event.getPayload();
            if (roundTo != null) {
                // The floored value replaces the payload, so the path element and the task
                // arguments are both built from the same rounded time.
                time = roundTo.floor(time);
                path = path.add("time", DateUtil.toString(time,timeContextFormat));
            }
            else {
                path = path.add(method.getDeclaringClass().getName(), method.getName());
            }

            // The parameter set is registered with closableSet so it is closed together with the
            // executor.
            final Object[] args = closableSet.
                    add(parameterSetFactory.toParameterSet(time)).toObjects();
            final TaskFuture future = executor.submit(taskName, path, args);
            return future.getTaskRunId();
        }
        finally {
            closableSet.close();
        }
    }
}
