/*
 * Builds, once at construction, a lookup from each task's invoking method to a configured
 * TaskMethod. Methods are grouped by task name into a four-slot array (public, implementing,
 * failure, timeout). Public methods are read from the interface only when it differs from the
 * implementing class; implementing, failure and timeout methods are read from the implementing
 * class. Each complete group is then checked, and its parameter mapping and annotation settings
 * are copied onto a TaskMethod. That TaskMethod is stored under the public method, or under the
 * implementing method when there is no public one, and the lookup methods only read the finished
 * map.
 */
package welmevia.shared.task;

import welmevia.shared.collection.ArrayUtil;
import welmevia.shared.collection.LazyMap;
import welmevia.shared.reflect.Parameter;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.reflect.parameter.InputMapperOnAnnotation;
import welmevia.shared.reflect.parameter.MethodMapping;
import welmevia.shared.reflect.parameter.OptionalParameterMapper;
import welmevia.shared.reflect.parameter.ParameterSetMapper;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.TransformUtil;
import welmevia.shared.transform.Transformer;
import welmevia.shared.util.ContextPath;
import welmevia.shared.util.FactorySource;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class TaskMapping<T
    >
{

    //a task can have a public method and an implementing method
    //the public one is for invocation, the implementing one is the running code
    //public methods must carry a Task annotation


    private final Map<Method, TaskMethod> methodMap = new HashMap<>();

    /**
     * Key for lookups and the name shown by toString; when no implementing class is given, it is
     * also the class scanned for implementations.
     */
    private final Class<T> publicInterface;

    /**
     * One or more letters, digits, dots, hyphens or underscores: "billing.send-mail_2" passes,
     * while "send mail" and "a/b" fail.
     */
    private static final Pattern TASK_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9.\\-_]+$");

    /**
     * Slot indexes into each task's method array; _METHOD_SIZE is the array length, so it must
     * stay one past the highest slot.
     */
    private static final int PUB = 0;
    private static final int IMPL = 1;
    private static final int FAIL = 2;
    private static final int TIME = 3;
    private static final int _METHOD_SIZE = 4;

    public TaskMapping(
        Transformer transformer,
        ParameterSetMapper baseMapper,
        Set<Class> breakderExcluded,
        Class<T> publicInterface,
        Class implementingClass,
        FactorySource<?> taskInstanceFactorySource
    )
    {
        this.publicInterface = publicInterface;
        // With no separate implementing class, the public-method scan below is skipped and every
        // task ends up keyed by its implementing method.
        if( implementingClass == null ) {
            implementingClass = publicInterface;
        }

        // Slots are written through get(name)[slot], which relies on getLazy to supply a fresh
        // four-slot array for a name not yet seen.
        Map<String, Method[]
            > nameToMethods = new LazyMap<String, Method[]
            >(10)
        {
            @Override
            public Method[] getLazy( String key )
            {
                return new Method[_METHOD_SIZE];
            }
        };


        //find public and private methods and match them
        if( !publicInterface.equals( implementingClass ) ) {
            for( Method publicMethod : publicInterface.getDeclaredMethods() ) {
                // A public task method must declare no checked exceptions at all, and every
                // declared method of the interface must carry a Task annotation.
                if( publicMethod.getExceptionTypes().length > 0 ) {
                    throw new FatalException( "No exceptions allowed on Public Task Method, see "
                        + ReflectUtil.toString( publicMethod ) );
                }
                Task taskAnn = publicMethod.getAnnotation( Task.class );

                if( taskAnn == null ) {
                    throw new FatalException( "Requires " + Task.class.getSimpleName() + " annotation, see "
                        + ReflectUtil.toString( publicMethod ) );
                }

                nameToMethods.get( taskAnn.value() )[PUB] = publicMethod;
            }
        }

        //matches up implementing methods with annotation with the public methods of the same task
        // there are 3 types of task method, success, failed, and timeout
        for( Method implMethod : implementingClass.getDeclaredMethods() ) {

            Task taskAnn = implMethod.getAnnotation( Task.class );
            TaskFailure failureAnn = implMethod.getAnnotation( TaskFailure.class );
            TaskTimeoutMethod timeoutAnn = implMethod.getAnnotation( TaskTimeoutMethod.class );

            // Throws when exactly two of the three role annotations sit on one method; a method
            // carrying none of them skips every branch below and is ignored.
            if( !(taskAnn != null ^ failureAnn != null ^ timeoutAnn != null) && (taskAnn != null || failureAnn != null || timeoutAnn != null) ) {
                throw new FatalException(
                    String.format( "%s, %s, and %s cannot annotate same implementing method %s", Task.class.getSimpleName(), TaskFailure.class.getSimpleName(), TaskTimeoutMethod.class.getSimpleName(), ReflectUtil.toString( implMethod ) )
                );
            }

            // Task is tested first, so a method that passes the check above with Task present is
            // stored only as the implementing method.
            if( taskAnn != null ) {
                nameToMethods.get( taskAnn.value() )[IMPL] = implMethod;
            }
            else if( failureAnn != null ) {
                nameToMethods.get( failureAnn.value() )[FAIL] = implMethod;
            }
            else if( timeoutAnn != null ) {
                nameToMethods.get( timeoutAnn.value() )[TIME] = implMethod;
            }
        }

        for( Map.Entry<String, Method[]> entry : nameToMethods.entrySet() ) {
            Method[] methods = entry.getValue();
            String taskName = entry.getKey();

            //every task needs an implementing method
            if( methods[IMPL] == null ) {
                throw new FatalException( String.format( "No implementing method for task \"%s\" in %s ", taskName, nameToMethods.keySet() ) );
            }

            // The name is validated only after grouping, so a bad name fails here rather than
            // during the scans.
            if( !StringUtil.matchesAll( taskName, TASK_NAME_PATTERN ) ) {
                throw new FatalException( String.format( "TaskName \"%s\" must match pattern /%s/", taskName, TASK_NAME_PATTERN ) );
            }

            /*
            the arguments are mapped to the implementing method
            because that is the method that will actually be executed
            * */

            ParameterSetMapper implMapper = new ParameterSetMapper( baseMapper );
            // Implementing parameters are mapped from invocation inputs: input 0 supplies a
            // TaskCaller, and input 1 (a ContextPath) feeds both TaskContextGet and shard
            // parameters.
            implMapper.registerInputValue( 0, TaskCaller.class );
            implMapper.register( new InputMapperOnAnnotation<ContextPath
                >( 1, TaskContextGet.class, ContextPath.class )
            {
                @Override public Object toParameterValue( ContextPath context, Parameter parameter ) throws Exception
                {
                    // For a parameter annotated with key "user", the context's id string for
                    // "user" is converted to that parameter's declared type.
                    String contextKey = parameter.getAnnotation( TaskContextGet.class ).value();
                    String value = context.getIdString( contextKey );
                    return TransformUtil.transformTo( value, parameter.getType() );
                }
            } );
            implMapper.register( new TaskShardParameterMapping( 1 ) );
            implMapper.elseDefaultPositionalArgs( 2 ).registerPositionalMapper( new OptionalParameterMapper() );

            MethodMapping implMapping = implMapper.mapMethod( methods[IMPL] );

            TaskMethod task = new TaskMethod( transformer
                , taskName
                , taskInstanceFactorySource
                , implMapping
                , breakderExcluded );

            // Choose the map key: the interface method that callers invoke, or the implementing
            // method itself when there is no interface method.
            Method publicMethod = methods[PUB] != null ? methods[PUB] : methods[IMPL];

            // Each of these four flags is set when either the public method or the implementing
            // method carries the annotation.
            boolean isUnique = publicMethod.isAnnotationPresent( TaskUnique.class ) ||
                methods[IMPL].isAnnotationPresent( TaskUnique.class );
            task.setUnique( isUnique );

            boolean isRunUnique = publicMethod.isAnnotationPresent( TaskRunUnique.class ) ||
                methods[IMPL].isAnnotationPresent( TaskRunUnique.class );
            task.setRunUnique( isRunUnique );

            boolean isRunInCallerUnrecoverable = publicMethod.isAnnotationPresent( TaskInCallerUnrecoverable.class ) ||
                methods[IMPL].isAnnotationPresent( TaskInCallerUnrecoverable.class );
            task.setRunInCallerUnrecoverable( isRunInCallerUnrecoverable );

            boolean isRunInCallerRetryQueue = publicMethod.isAnnotationPresent( TaskInCallerRetryQueue.class ) ||
                methods[IMPL].isAnnotationPresent( TaskInCallerRetryQueue.class );
            task.setRunInCallerRetryQueue( isRunInCallerRetryQueue );

            TaskShard shardAnn = TaskShardParameterMapping.getAnnotation( methods[IMPL] );
            if( shardAnn != null ) {
                // A shard count of 4 gives the range "[0-3]", which is added to the task as a
                // "shard" context path.
                String shardValue = String.format( "[0-%d]", shardAnn.value() - 1 );
                task.addContextPath( new ContextPath( "shard", shardValue ) );
            }

            TaskContextAdd contextAddAnn = methods[IMPL].getAnnotation( TaskContextAdd.class );
            if( contextAddAnn != null ) {
                try {
                    // An unparseable context string stops construction instead of registering a
                    // task without its context.
                    task.addContextPath( ContextPath.fromString( contextAddAnn.value() ) );
                }
                catch( TransformException e ) {
                    throw new FatalException( ReflectUtil.toString( methods[IMPL] )
                        + ": ContextPathAdd annotation has invalid ContextPath" );
                }
            }

            // A delay may come from the implementing method or from the public method, but not
            // from both; that conflict is detected at 212.
            String delayStr = null;
            if( methods[IMPL].isAnnotationPresent( TaskDelay.class ) ) {
                delayStr = methods[IMPL].getAnnotation( TaskDelay.class ).value();
            }

            if( methods[PUB] != null ) {
                Class[] pubArgs = methods[PUB].getParameterTypes();
                // The public method's parameter types are compared with the task's parameter types
                // over the public method's parameter count; any difference stops construction.
                if( !ArrayUtil.equals( pubArgs, task.getParameterTypes(), pubArgs.length ) ) {
                    throw new FatalException( String.format( "Task %s Interface/Implementing Mismatch %s != %s"
                        , taskName
                        , Arrays.toString( pubArgs )
                        , Arrays.toString( task.getParameterTypes() )
                    ) );
                }

                if( methods[PUB].isAnnotationPresent( TaskDelay.class ) ) {
                    if( delayStr != null ) {
                        throw new FatalException( String.format( "Delay annotation present on both Public and Impl methods, see task %s", taskName ) );
                    }
                    delayStr = methods[PUB].getAnnotation( TaskDelay.class ).value();
                }
            }

            // Failure and timeout handlers get no caller or context inputs; their parameters fall
            // back to positional arguments from index 0.
            ParameterSetMapper otherMapper = new ParameterSetMapper( baseMapper );
            otherMapper.elseDefaultPositionalArgs( 0 ).registerPositionalMapper( new OptionalParameterMapper() );

            if( methods[FAIL] != null ) {
                MethodMapping failMapping = otherMapper.mapMethod( methods[FAIL] );
                task.setFailureMethod( failMapping );
            }
            if( methods[TIME] != null ) {
                MethodMapping timeoutMapping = otherMapper.mapMethod( methods[TIME] );
                task.setTimeoutMethod( timeoutMapping );
            }

            if( methods[IMPL].isAnnotationPresent( TaskTimeout.class ) ) {
                try {
                    // The timeout is taken only from the implementing method, and a string that
                    // fails to parse stops construction.
                    TimeDelta timeout = TimeDelta.fromString( methods[IMPL].getAnnotation( TaskTimeout.class ).value() );
                    task.setTimeout( timeout );
                }
                catch( TransformException ex ) {
                    throw new FatalException( "Unabled to parse TaskTimeout for Task:" + taskName, ex );
                }
            }

            if( delayStr != null ) {
                try {
                    // The same delay string yields both the base delay and the maximum delay.
                    TimeDelta delayDelta = TaskDelay.Parser.parseDelay( delayStr );
                    TimeDelta delayMax = TaskDelay.Parser.parseMaxDelay( delayStr );
                    task.setDelay( delayDelta, delayMax );
                }
                catch( TransformException ex ) {
                    throw new FatalException( "Parsing Delay for " + taskName, ex );
                }
            }
            if( methods[IMPL].isAnnotationPresent( TaskFatal.class ) ) {
                // Exception types from TaskFatal on the implementing method are added to the
                // task's fatal set.
                task.addFatalExceptions( methods[IMPL].getAnnotation( TaskFatal.class ).value() );
            }

            TaskQueue taskQueueAnn =
                methods[IMPL].getAnnotation( TaskQueue.class );
            if( taskQueueAnn != null ) {
                // Queue name and priority come together from a single TaskQueue annotation on the
                // implementing method.
                task.setQueueName( taskQueueAnn.value() );
                task.setPriority( taskQueueAnn.priority() );
            }
            methodMap.put( publicMethod, task );
        }

    }

    public Iterable<TaskMethod> getTaskMethods()
    {
        // Returns the map's values directly, one TaskMethod per stored key.
        return this.methodMap.values();
    }

    public TaskMethod getTaskMethodFor( Method method )
    {
        // Returns null when the method was not registered as a task key, for example an
        // implementing method whose task also has a public method.
        return this.methodMap.get( method );
    }

    @NotNull
    public TaskMethod requireTaskMethodFor( Method method )
    {
        // Same lookup as above, but an unregistered method stops the caller with a FatalException
        // instead of returning null.
        TaskMethod task = getTaskMethodFor( method );
        if( task == null ) {
            throw new FatalException( String.format( "Task: %s, method does not have matching task", ReflectUtil.toString( method ) ) );
        }
        return task;
    }

    @NotNull
    public Class getPublicInterface()
    {
        return publicInterface;
    }


    @Override
    public String toString()
    {
        return String.format( "TaskInterface(%s)", publicInterface.getSimpleName() );
    }
}
