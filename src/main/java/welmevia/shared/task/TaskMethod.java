/*
 * Describes one task: the method that implements it, a factory source for the object it runs on,
 * and its scheduling settings such as uniqueness, delay, queue, priority and timeout. Stored
 * argument models are first turned into Java values by toParameters, then passed to invoke. invoke
 * checks the breaker, prepends the executor and its context path, calls the method on a freshly
 * opened instance, wraps the value or thrown exception in a TaskInvokeResult and reports the
 * outcome back to the breaker. Failure and timeout methods are checked against the implementing
 * method's parameter types when they are set, and a fixed timeout and a timeout method exclude
 * each other.
 */
package welmevia.shared.task;

import welmevia.shared.collection.ArrayBuffer;
import welmevia.shared.collection.ArrayUtil;
import welmevia.shared.collection.Buffer;
import welmevia.shared.collection.Buffers;
import welmevia.shared.collection.ExceptionBreaker;
import welmevia.shared.collection.Sets;
import welmevia.shared.di.DiTransientException;
import welmevia.shared.node.SModel;
import welmevia.shared.node.SModelList;
import welmevia.shared.node.SNode;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.reflect.parameter.MethodMapping;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.TransformUtil;
import welmevia.shared.transform.Transformer;
import welmevia.shared.util.ContextPath;
import welmevia.shared.util.Factory;
import welmevia.shared.util.FactorySource;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.InstanceFactory;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class TaskMethod implements Comparable<TaskMethod> {

    /**
     * Builds a placeholder for a task name with no real implementation. It maps Object.toString,
     * uses a factory whose instance is null and excludes nothing from the breaker. It is flagged
     * undefined so isUndefined can tell it apart.
     */
    public static @NotNull TaskMethod newNull(String taskName) {
        TaskMethod method = new TaskMethod(TransformUtil.TRANSFORMER, taskName, new InstanceFactory<>(null),
                MethodMapping.forMethod(Object.class, "toString"), Sets.empty());
        method.undefined = true;
        return method;
    }


    private static final Logger log = Logger.getLogger(TaskMethod.class);

    private final Transformer transformer;
    private final String taskName;
    private final FactorySource taskInstanceFactorySource;  // Opens factories for the task instance
    private final MethodMapping implementingMethod;
    /**
     * Null means no failure handler; it is only set through setFailureMethod, which validates the
     * signature first.
     */
    private MethodMapping failureMethod;
    private MethodMapping timeoutMethod = null;

    /**
     * Either the declared return type or, for methods returning TaskFuture, the type named by
     * their TaskReturns annotation.
     */
    private final Class returnType;
    /**
     * Per-task breaker: invoke asks it whether the task may run and feeds it each result's
     * throwable afterward.
     */
    private final ExceptionBreaker breaker;

    private boolean undefined = false;
    private boolean unique = false;
    private boolean runUnique = false;

    private boolean runInCallerUnrecoverable = false;
    private boolean runInCallerRetryQueue = false;

    private TimeDelta delay;
    private TimeDelta maxDelay;
    private TimeDelta timeout = null;
    private String queueName;
    private TaskPriority priority = TaskPriority.INHERIT;

    private ContextPath contextPath;
    /**
     * Collects argument-count mismatches found by invoke and failures passed to
     * registerFailedTask; wrapped so several threads can add to it.
     */
    private final Buffer<String> errors = Buffers.threadSafe(new ArrayBuffer<>(20));

    /**
     * Always holds TaskFatalException, which the constructor adds; addFatalExceptions appends more
     * classes.
     */
    private final List<Class> fatalExceptions = new ArrayList<>(1);

    public TaskMethod(Transformer transformer, String taskName, FactorySource taskInstanceFactorySource, MethodMapping implementingMethod,
            Set<Class> breakerExcluded) {
        fatalExceptions.add(TaskFatalException.class);
        this.transformer = transformer;
        this.taskName = taskName;
        this.taskInstanceFactorySource = taskInstanceFactorySource;
        this.implementingMethod = implementingMethod;

        // A TaskFuture is only a handle, so the real result type comes from TaskReturns. If the
        // annotation is missing, the error is logged and construction goes on using the declared
        // return type.
        if (TaskFuture.class.isAssignableFrom(implementingMethod.getReturnType())) {
            TaskReturns returnsAnn = implementingMethod.getAnnotation(TaskReturns.class);
            if (returnsAnn == null) {
                log.error(String.format("Task \"%s\" Implementing Method returns %s requires %s annotation, see: %s", taskName,
                        TaskFuture.class.getSimpleName(), TaskReturns.class.getSimpleName(), implementingMethod));
                returnType = implementingMethod.getReturnType();
            } else {
                returnType = returnsAnn.value();
            }
        } else {
            returnType = implementingMethod.getReturnType();
        }

        breaker = new ExceptionBreaker(taskName, TimeDelta.minutes(2), 3, breakerExcluded);
    }

    public Method getMethodImplimenting() {
        return implementingMethod.getMethod();
    }

    public boolean isUndefined() {
        return undefined;
    }

    public TaskMethod setUnique(boolean unique) {
        this.unique = unique;
        return this;
    }

    public boolean isUnique() {
        return unique;
    }

    public TaskMethod setRunUnique(boolean runUnique) {
        this.runUnique = runUnique;
        return this;
    }

    public boolean isRunUnique() {
        return runUnique;
    }

    public TaskMethod setRunInCallerUnrecoverable(boolean runInCaller) {
        this.runInCallerUnrecoverable = runInCaller;
        return this;
    }

    public boolean isRunInCallerUnrecoverable() {
        return runInCallerUnrecoverable;
    }

    public TaskMethod setRunInCallerRetryQueue(boolean runInCallerRetryQueue) {
        this.runInCallerRetryQueue = runInCallerRetryQueue;
        return this;
    }

    public boolean isRunInCallerRetryQueue() {
        return runInCallerRetryQueue;
    }

    /**
     * isDelay looks only at delay, so a max delay given without a delay does not count as delayed.
     */
    public TaskMethod setDelay(TimeDelta delay, TimeDelta delayMax) {
        this.delay = delay;
        this.maxDelay = delayMax;
        return this;
    }

    public TimeDelta getDelay() {
        return delay;
    }

    public TimeDelta getMaxDelay() {
        return maxDelay;
    }

    public boolean isDelay() {
        return delay != null;
    }

    /**
     * Passing null clears the handler. Otherwise the parameters must be the implementing method's
     * parameters plus a final parameter of exactly Throwable. For example, a task taking (String,
     * int) needs a failure method taking (String, int, Throwable).
     */
    public void setFailureMethod(MethodMapping failureMethod) {
        if (failureMethod == null) {
            this.failureMethod = null;
            return;
        }

        Class[] failureArgs = failureMethod.getParameterTypes();
        if (failureArgs.length == 0) {
            throw new FatalException(String.format("Failure Method must have a final parameter of Throwable, see task %s",
                    taskName));
        }

        // This uses equals rather than assignability, so a final parameter of Exception or another
        // Throwable subtype is rejected.
        if (!failureArgs[failureArgs.length - 1].equals(Throwable.class)) {
            throw new FatalException(String.format("Failure Method must have a final parameter of Throwable, see task %s", taskName));
        }
        // With the trailing Throwable removed, the remaining types must match the implementing
        // method's types in the same order.
        failureArgs = ArrayUtil.removeLast(failureArgs);

        if (!Arrays.equals(implementingMethod.getParameterTypes(), failureArgs)) {
            throw new IllegalArgumentException("Failure Method must match interface parameters, " + failureMethod);
        }

        this.failureMethod = failureMethod;
    }

    /**
     * Passing null clears the method without checking timeout. Otherwise the method must be
     * static, take exactly the implementing method's parameter types and return exactly TimeDelta.
     */
    public void setTimeoutMethod(MethodMapping timeoutMethod) {
        if (timeoutMethod == null) {
            this.timeoutMethod = null;
            return;
        }

        // A fixed timeout already set here makes this call throw; setTimeout applies the same rule
        // the other way round.
        if (timeout != null) {
            throw new IllegalArgumentException(String.format("Use either %s or %s not both, see task \"%s\"",
                    TaskTimeout.class.getSimpleName(), TaskTimeoutMethod.class.getSimpleName(), taskName));
        }

        if (!timeoutMethod.isStatic()) {
            throw new IllegalArgumentException("Timeout Method must be static " + timeoutMethod);
        }

        if (!Arrays.equals(implementingMethod.getParameterTypes(), timeoutMethod.getParameterTypes())) {
            throw new IllegalArgumentException("Timeout Method must match interface parameters, " + timeoutMethod);
        }

        if (!timeoutMethod.getReturnType().equals(TimeDelta.class)) {
            throw new IllegalArgumentException(String.format("Timeout Method must return %s, see %s",
                    TimeDelta.class.getSimpleName(), timeoutMethod));
        }

        this.timeoutMethod = timeoutMethod;
    }

    /**
     * Throws whenever a timeout method is set, even when the argument is null.
     */
    public void setTimeout(TimeDelta timeout) {
        if (timeoutMethod != null) {
            throw new IllegalArgumentException(String.format("Use either %s or %s not both, see task \"%s\"",
                    TaskTimeout.class.getSimpleName(), TaskTimeoutMethod.class.getSimpleName(), taskName));
        }

        this.timeout = timeout;
    }

    public TimeDelta getTimeout() {
        return timeout;
    }

    public String getQueueName() {
        return queueName;
    }

    public TaskMethod setQueueName(String queueName) {
        this.queueName = queueName;
        return this;
    }

    public TaskPriority getPriority() {
        return priority;
    }

    public TaskMethod setPriority(TaskPriority priority) {
        // Null becomes INHERIT, so getPriority never returns null.
        this.priority = priority != null ? priority : TaskPriority.INHERIT;
        return this;
    }

    public void addFatalExceptions(Class[] fatalExceptions) {
        Collections.addAll(this.fatalExceptions, fatalExceptions);
    }

    /**
     * Matches with isInstance, so subclasses of any listed class also count as fatal.
     */
    public boolean isFatalException(Throwable throwable) {
        for (Class fatalEx : fatalExceptions) {
            if (fatalEx.isInstance(throwable)) {
                return true;
            }
        }
        return false;
    }

    public ExceptionBreaker getBreaker() {
        return breaker;
    }

    /**
     * The first path is stored as given; later paths are appended to it with ContextPath.add.
     */
    public void addContextPath(ContextPath path) {
        if (contextPath == null) {
            contextPath = path;
        } else {
            contextPath = contextPath.add(path);
        }
    }

    public String getTaskName() {
        return taskName;
    }

    public boolean matches(Method method) {
        return implementingMethod.matchesSignature(method);
    }

    /**
     * Puts the given path first and this task's accumulated path after it; with no path of its
     * own, the argument is returned unchanged.
     */
    public ContextPath appendContextPath(ContextPath path) {
        if (contextPath != null) {
            return path.add(contextPath);
        }

        return path;
    }

    public Class getReturnType() {
        return returnType;
    }

    public Class[] getParameterTypes() {
        return implementingMethod.getParameterTypes();
    }

    public Object[] toParameters(SNode node) throws TransformException {
        return toParameters(node.getModel());
    }

    /**
     * A single model that is not a list is treated as a one-element list. Models are matched to
     * parameter types by position, and any models beyond the parameter count are ignored. For
     * example, parameters (String, int) with models [a, b] call transformTo(a, String) and
     * transformTo(b, int).
     */
    public Object[] toParameters(SModel model) throws TransformException {
        SModelList argList;
        if (model instanceof SModelList) {
            argList = (SModelList) model;
        } else {
            argList = new SModelList();
            argList.add(model);
        }

        Class[] argTypes = getParameterTypes();
        Object[] args = new Object[argTypes.length];

        Iterator<SModel> argIt = argList.iterator();
        for (int i = 0; i < args.length; i++) {
            SModel argModel = argIt.next();
            try {
                Object arg = transformer.transformTo(argModel, argTypes[i]);
                args[i] = arg;
            } catch (TransformException ex) {
                // The wrapped error names the task, the argument index, the target type and the
                // model, so it shows which argument failed.
                throw new TaskArgValueException(String.format("TaskArgTransform Error: Task(%s)[%s]<%s> = %s", taskName, i,
                        argTypes[i].getSimpleName(), argModel), ex);
            }
        }
        return args;
    }

    /**
     * @return TimeOut computed for the args.
     */
    public TimeDelta computeTimeOut(Object[] args) {
        // Without a timeout method this returns the fixed timeout, which may be null.
        if (timeoutMethod == null) {
            return timeout;
        }

        try {
            // The static timeout method gets the raw task arguments, without the executor and
            // context path that invoke prepends. Any reflection failure or exception it throws
            // becomes a FatalException.
            return (TimeDelta) timeoutMethod.invoke(null, args);
        } catch (IllegalArgumentException ex) {
            throw new FatalException(ReflectUtil.toString(ex) + "\n" +
                    ReflectUtil.toStringMethodCall(implementingMethod.toString(), null, args), ex);
        } catch (IllegalAccessException ex) {
            throw new FatalException(timeoutMethod.toString(), ex);
        } catch (InvocationTargetException exOut) {
            Throwable ex = exOut.getCause();
            throw new FatalException(ReflectUtil.toString(ex) + "\n" +
                    ReflectUtil.toStringMethodCall(implementingMethod.toString(), null, args), ex);
        }
    }

    /**
     * Returns a result instead of throwing when the breaker blocks the run or the task method
     * fails. It throws FatalException for an argument-count mismatch or a reflection error.
     */
    public TaskInvokeResult invoke(InTaskExecutor executor, Object[] args) {
        long startTime = System.currentTimeMillis();

        // A blocked breaker gives a result carrying the breaker's retry delay. The method is not
        // called and the breaker is not updated.
        if (!breaker.isRunnable()) {
            return new TaskInvokeResult(startTime, breaker.getRetryDelay());
        }

        // Counts are compared against the mapping's parameter types before the two leading values
        // are added. A mismatch is recorded in errors before it is thrown.
        if (args.length != implementingMethod.getParameterTypes().length) {
            String message = String.format("%s does not match args %s", implementingMethod, StringUtil.toStringDebug(args));
            errors.add(message);
            throw new FatalException(message);
        }
        // For example, args [x, y] become [executor, contextPath, x, y] before they reach
        // implementingMethod.invoke.
        args = ArrayUtil.prepend(args, executor, executor.getContextPath());

        TaskInvokeResult result;
        // A factory is opened for each call and closed in the finally block, including when a
        // FatalException escapes.
        Factory factory = taskInstanceFactorySource.open(taskName + ".invoke");
        Object instance = null;
        try {
            instance = factory.getInstance();
            Object resultObj = implementingMethod.invoke(instance, args);
            result = new TaskInvokeResult(startTime, resultObj);
        } catch (IllegalArgumentException ex) {
            throw new FatalException(ReflectUtil.toString(ex) + "\n" +
                    ReflectUtil.toStringMethodCall(implementingMethod.toString(), instance, args), ex);
        } catch (IllegalAccessException ex) {
            throw new FatalException(implementingMethod.toString(), ex);
        } catch (InvocationTargetException ex) {
            TaskLogger.logNoTrace(null, ex.getTargetException());
            result = new TaskInvokeResult(startTime, ex.getTargetException(), isFatalException(ex.getTargetException()));
        } catch (DiTransientException ex) {
            if (ex.getCause() != null) {
                result = new TaskInvokeResult(startTime, ex.getCause(), isFatalException(ex.getCause()));
            } else {
                result = new TaskInvokeResult(startTime, ex, false);
            }
        } finally {
            factory.close();
        }

        // Only reached on paths that produced a result, so the breaker sees both successes and
        // caught failures but not the FatalException paths above.
        breaker.apply(result.getThrowable());
        return result;
    }

    public boolean hasFailureHandler() {
        return failureMethod != null;
    }

    /**
     * Does nothing without a handler. Otherwise it appends the last exception to the task
     * arguments, matching the shape setFailureMethod enforces, and calls the handler on an
     * instance from its own factory. Any exception is rethrown as FatalException.
     */
    public void invokeFailureMethod(Object[] args, Throwable lastEx) {
        if (failureMethod == null) {
            return;
        }

        Object[] completeArgs = ArrayUtil.addLast(args, lastEx);
        Factory factory = taskInstanceFactorySource.open(taskName + ".failure");

        try {
            failureMethod.invoke(factory.getInstance(), completeArgs);
        } catch (Exception ex) {
            throw new FatalException(implementingMethod.toString(), ex);
        } finally {
            factory.close();
        }
    }

    @Override
    public String toString() {
        return taskName;
    }

    /**
     * Flags are listed in a fixed order, and the delay includes its value; max delay, timeout,
     * queue and priority are never listed.
     */
    public List<String> getFeatures() {
        List<String> features = new LinkedList<>();
        if (isUnique())
            features.add("unique");

        if (isRunUnique())
            features.add("runUnique");

        if (isRunInCallerUnrecoverable())
            features.add("runInCallerUnrecoverable");

        if (isRunInCallerRetryQueue())
            features.add("runInCallerRetryQueue");

        if (getDelay() != null)
            features.add(String.format("delay(%s)", getDelay()));

        return features;
    }

    public String toStringDetailed() {
        StringBuilder builder = new StringBuilder();
        builder.append(taskName);

        // Each feature gets an "@" prefix and they are joined with spaces after the name, giving
        // output such as "name @unique @delay(...)".
        List<String> features = getFeatures().stream().map(feature -> "@" + feature).collect(Collectors.toList());
        builder.append(" " + StringUtil.join(features, " "));
        return builder.toString();
    }

    public void registerFailedTask(TaskRunId taskRunId, String error) {
        errors.add(taskRunId + " " + error);
    }

    public Collection<String> getErrors() {
        return errors;
    }


    /**
     * Orders by task name while ignoring case, like compareTo, but without compareTo's handling of
     * null names.
     */
    public static final Comparator<TaskMethod> COMPARE_BY_TASK_ID = new Comparator<TaskMethod>() {
        @Override
        public int compare(TaskMethod left, TaskMethod right) {
            return left.getTaskName().compareToIgnoreCase(right.getTaskName());
        }
    };

    @Override
    public int compareTo(TaskMethod tm2) {
        if (getTaskName() == null) return 1; // null names go to the back of the list
        if (tm2.getTaskName() == null) return -1;

        // Both names are lowercased, so names that differ only in case compare as equal.
        return getTaskName().toLowerCase().compareTo(tm2.getTaskName().toLowerCase());
    }
}
