/*
 * Maps task names to TaskMethods and public interface classes to TaskMappings, both held in
 * concurrent maps. The registerTask overloads all funnel into registerTask(TaskMapping), which
 * builds each mapping from the shared transformer, base parameter mapper and breaker-excluded
 * exception set. The overloads also resolve the public interface from a @TaskInterface annotation
 * whose value is not Void. Callers then resolve methods by task name or mappings by interface,
 * with the require variants throwing a FatalException on a miss, and can switch every registered
 * method's breaker on or off.
 */
package welmevia.shared.task;

import welmevia.shared.collection.Sets;
import welmevia.shared.reflect.parameter.ParameterSetMapper;
import welmevia.shared.transform.Transformer;
import welmevia.shared.util.FactorySource;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.InstanceFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.Nullable;

public class TaskRegistry {

    /**
     * Task name to method. A name may be shared only by methods with the same implementing method.
     */
    private final ConcurrentMap<String, TaskMethod> taskNameToTaskMethod = new ConcurrentHashMap<String, TaskMethod>(10);
    /**
     * Public interface class to mapping; the first mapping registered for an interface stays in
     * place.
     */
    private final ConcurrentMap<Class, TaskMapping> taskMappings = new ConcurrentHashMap<Class, TaskMapping>(10);
    /**
     * Plain hash set, not concurrent; the same set object is handed to each TaskMapping built by
     * registerTask.
     */
    private Set<Class> breakerExcludedExceptions = Sets.hash();
    private final ParameterSetMapper baseMapper;
    private final Transformer transformer;

    public TaskRegistry(Transformer transformer) {
        this(transformer, new ParameterSetMapper());
    }

    public TaskRegistry(Transformer transformer, ParameterSetMapper mapper) {
        this.transformer = transformer;
        // The registry keeps a new ParameterSetMapper built from the given one instead of holding
        // the caller's mapper.
        this.baseMapper = new ParameterSetMapper(mapper);
    }

    /**
     * Adds to the set without clearing it, so repeated calls accumulate; duplicates collapse in
     * the set.
     */
    public void defineBreakerExcludedExceptions(Class<? extends Throwable>... excludedExceptions) {
        breakerExcludedExceptions.addAll(Arrays.asList(excludedExceptions));
    }

    public <T> void registerTask(FactorySource taskInstanceFactorySource) {
        Class publicInterface = taskInstanceFactorySource.getFactoryType();
        // A @TaskInterface value of Void means "no override", so the factory type itself stays the
        // public interface.
        TaskInterface taskInterfaceAnn = (TaskInterface) taskInstanceFactorySource.getFactoryType()
                .getAnnotation(TaskInterface.class);
        if (taskInterfaceAnn != null && !Void.class.equals(taskInterfaceAnn.value())) {
            publicInterface = taskInterfaceAnn.value();
        }
        registerTask(
                publicInterface,
                taskInstanceFactorySource.getFactoryType(),
                taskInstanceFactorySource
        );
    }

    public void registerTask(Object taskInstance) {
        // Same resolution as the FactorySource overload, applied to the instance's runtime class
        // and wrapped in an InstanceFactory.
        Class publicInterface = taskInstance.getClass();
        TaskInterface iAnn = (TaskInterface) publicInterface.getAnnotation(TaskInterface.class);
        if (iAnn != null && !Void.class.equals(iAnn.value())) {
            publicInterface = iAnn.value();
        }
        registerTask(publicInterface, taskInstance.getClass(), new InstanceFactory(taskInstance));
    }

    public <T> void registerTask(Class<T> publicInterface, Object taskInstance) {
        registerTask(publicInterface, taskInstance.getClass(), new InstanceFactory(taskInstance));
    }

    public <T> void registerTask(Class<T> publicInterface, FactorySource taskInstanceFactorySource) {
        registerTask(
                publicInterface,
                taskInstanceFactorySource.getFactoryType(),
                taskInstanceFactorySource
        );
    }

    /**
     * All other overloads end here; the mapping receives the registry's transformer, base mapper
     * and excluded-exception set.
     */
    public <T> void registerTask(Class<T> publicInterface, Class implClass, FactorySource taskInstanceFactorySource) {
        @SuppressWarnings({"unchecked", "rawtypes"})
        TaskMapping<T> taskInterface = new TaskMapping<T>(
                transformer,
                baseMapper,
                breakerExcludedExceptions,
                publicInterface,
                implClass,
                taskInstanceFactorySource
        );
        registerTask(taskInterface);
    }

    /**
     * Synchronized so that the get-then-put on taskMappings and the name checks run as one step
     * among concurrent registrations.
     */
    public synchronized <T> void registerTask(TaskMapping<?> taskMapping) {
        TaskMapping current = taskMappings.get(taskMapping.getPublicInterface());
        // If a mapping for this interface already exists, the call returns without any change or
        // error.
        if (current == null) {
            // The mapping is stored before its task names are checked, so a name clash below is
            // thrown after this put.
            taskMappings.put(taskMapping.getPublicInterface(), taskMapping);
            for (TaskMethod method : taskMapping.getTaskMethods()) {
                TaskMethod currentMethod = taskNameToTaskMethod.putIfAbsent(
                        method.getTaskName(),
                        method
                );
                if (currentMethod != null) {
                    // A repeated name is accepted when both methods implement the same method, for
                    // example two interfaces mapped onto one implementation; otherwise
                    // registration fails.
                    if (!currentMethod.getMethodImplimenting().equals(method.getMethodImplimenting())) {
                        throw new FatalException("Taskname(" + method.getTaskName() + ") already registered ");
                    }
                }
            }
        }
    }

    /**
     * Get all methods
     *
     */
    public Collection<TaskMethod> getTaskMethods() {
        // Live view of the map's values, so methods registered later appear in it.
        return taskNameToTaskMethod.values();
    }

    public void disableBreakers() {
        // Only methods registered so far are affected; methods registered after this call keep
        // their own breaker state.
        for (TaskMethod method : taskNameToTaskMethod.values()) {
            method.getBreaker().setDisabled(true);
        }
    }

    public void enabledBreakers() {
        for (TaskMethod method : taskNameToTaskMethod.values()) {
            method.getBreaker().setDisabled(false);
        }
    }

    /**
     * Lookup an task method by name
     *
     */
    @Nullable
    public TaskMethod getTaskMethod(String taskName) {
        // The explicit null check is needed because ConcurrentHashMap.get throws
        // NullPointerException on a null key.
        if (taskName == null) {
            return null;
        }
        return taskNameToTaskMethod.get(taskName);
    }

    /**
     * lookup the task mapping for public interface
     *
     */
    public <T> TaskMapping<T> getTaskInterface(Class<T> publicInterface) {
        if (publicInterface == null) {
            throw new NullPointerException("Not interface specified");
        }
        return taskMappings.get(publicInterface);
    }

    public <T> TaskMapping<T> requireTaskInterface(Class<T> publicInterface) {
        TaskMapping<T> def = getTaskInterface(publicInterface);
        if (def == null) {
            throw new FatalException("TaskInterface not found for public interface:" + publicInterface.getName());
        }
        return def;
    }

    /**
     * Throws a FatalException for a null or unknown name instead of returning null.
     */
    public TaskMethod requireTaskMethod(String taskName) {
        TaskMethod method = getTaskMethod(taskName);
        if (method == null) {
            throw new FatalException("TaskMethod not found for taskName:" + taskName);
        }

        return method;
    }

    /**
     * Fetch the task name of the first method of the public interface
     *
     */
    public <T> String getTaskName(Class<T> publicInterface) throws IllegalArgumentException {

        TaskMapping<T> taskInterface = requireTaskInterface(publicInterface);

        // Returns the name of whichever method the mapping yields first; an interface with no
        // methods falls through to the exception.
        for (TaskMethod taskMethod : taskInterface.getTaskMethods()) {
            return taskMethod.getTaskName();
        }
        throw new FatalException("TaskInterface has no method, see " + taskInterface);
    }
}
