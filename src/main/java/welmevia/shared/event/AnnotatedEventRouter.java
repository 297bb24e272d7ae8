/*
 * Extends EventRouter so a class can be registered by reflection. Its annotated methods become
 * event listeners and timer listeners. For each @OnEvent method the router builds a parameter
 * mapping and wraps it either as a plain invoker or as a task-backed invoker, depending on @Task.
 * It then registers the result per topic and event type, with an optional predicate. @OnEventTimer
 * methods are scheduled by return type or by their annotation value. Classes holding @Task methods
 * are registered once with the task registry before any task listener is built.
 */
package welmevia.shared.event;

import welmevia.shared.predicate.Predicate;
import welmevia.shared.predicate.Predicates;
import welmevia.shared.reflect.MethodFinder;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.reflect.parameter.ParameterSetMapper;
import welmevia.shared.reflect.parameter.ParameterSetMapping;
import welmevia.shared.task.Task;
import welmevia.shared.task.TaskCaller;
import welmevia.shared.task.TaskExecutor;
import welmevia.shared.task.TaskMethod;
import welmevia.shared.task.TaskRegistry;
import welmevia.shared.transform.TransformDiContext;
import welmevia.shared.util.FactorySource;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.lang.reflect.Method;
import java.util.Date;

public class AnnotatedEventRouter extends EventRouter {
    /**
     * Shared mapping rules; plain listeners extend it, while task listeners exclude everything it
     * could supply.
     */
    private final ParameterSetMapper baseMapper;
    private final TaskRegistry taskRegistry;
    private final FactorySource<TaskExecutor> executorFactorySource;

    public AnnotatedEventRouter(TaskRegistry taskRegistry, FactorySource<TaskExecutor> executorFactorySource) {
        this(new ParameterSetMapper(), taskRegistry, executorFactorySource);
    }

    public AnnotatedEventRouter(ParameterSetMapper baseMapper, TaskRegistry taskRegistry, FactorySource<TaskExecutor> executorFactorySource) {
        this.baseMapper = baseMapper;
        this.taskRegistry = taskRegistry;
        this.executorFactorySource = executorFactorySource;
    }

    /**
     * Shared, immutable finders used only to select methods by annotation on each registered
     * class.
     */
    private static final MethodFinder ANNOTATED_FINDER = new MethodFinder().whereAnnotated(OnEvent.class);

    private static final MethodFinder ANNOTATED_TIMER_FINDER = new MethodFinder().whereAnnotated(OnEventTimer.class);


    /**
     * Registers dependency injectable listener that can specify the event type to respond to as a method parameter.
     */
    public synchronized <T> void registerAnnotatedListener(Class<T> listenerTarget, FactorySource<T> factorySource) {

        // A class that is itself an EventListener is also registered as a whole, once for each
        // event type named in its class-level @OnEvent. It requires a class-level @OnEventTopic.
        if(EventListener.class.isAssignableFrom(listenerTarget)) {
            OnEventTopic topicAnn = listenerTarget.getAnnotation(OnEventTopic.class);
            if (topicAnn == null) {
                throw new FatalException(String.format("\"%s\" is missing the @%s annotation", listenerTarget, OnEventTopic.class.getSimpleName()));
            }
            OnEvent eventAnn = listenerTarget.getAnnotation(OnEvent.class);
            EventListener listener = new OnEventClassListener(listenerTarget, (FactorySource) factorySource);
            // The same listener instance is registered for every listed event type, each time
            // under all of the class's topics.
            for(Class type : eventAnn.value()) {
                String[] topics = topicAnn.value();
                registerListener(topics, type, Predicates.TRUE, listener);
            }
        }

        // Shared by both method loops so that taskRegistry.registerTask runs at most once per
        // registered class, whichever @Task method is found first.
        boolean registeredTask = false;

        for(Method method : ANNOTATED_FINDER.findAllDeclared(listenerTarget)) {
            method.setAccessible(true);
            OnEvent eventAnn = method.getAnnotation(OnEvent.class);
            OnEventTopic topicAnn = method.getAnnotation(OnEventTopic.class);
            // Every @OnEvent method must name its topics; a missing @OnEventTopic stops
            // registration with a FatalException.
            if (topicAnn == null) {
                throw new FatalException(String.format("\"%s\" is missing the @%s annotation", ReflectUtil.toString(method), OnEventTopic.class.getSimpleName()));
            }
            String[] topics = topicAnn.value();

            OnEventPredicate methodElAnn = method.getAnnotation(OnEventPredicate.class);
            Task taskAnn = method.getAnnotation(Task.class);
            if(taskAnn != null && !registeredTask) {
                taskRegistry.registerTask(listenerTarget, factorySource);
                registeredTask = true;
            }

            for(Class eventType : eventAnn.value()) {
                Predicate<Event> predicate;
                // With @OnEventPredicate, the listener only fires for events accepted by its
                // string evaluated for this event type; otherwise every event passes.
                if(methodElAnn != null) {
                    predicate = new MvelEventPredicate(eventType, methodElAnn.value());
                } else {
                    predicate = Predicates.truePredicate();
                }

                EventListener listener;
                try {
                    if(taskAnn == null) {
                        // Input slots: 0 is this router as EventSender and 1 is the executor
                        // factory source as TaskCaller factory, both added right after mapping.
                        // Slot 2 is the Event and slot 3 is the payload, typed as eventType. These
                        // follow the event-then-payload order used at call time.
                        ParameterSetMapper forThisEventParameterSetMapper = new ParameterSetMapper(baseMapper);
                        forThisEventParameterSetMapper.registerInputExpression(3, eventType);
                        forThisEventParameterSetMapper.registerInputValue(0, EventSender.class);
                        forThisEventParameterSetMapper.registerInputFactory(1, TaskCaller.class);
                        forThisEventParameterSetMapper.registerInputValue(2, Event.class);
                        forThisEventParameterSetMapper.registerInputValue(3, TransformDiContext.LOCATOR, eventType);
                        ParameterSetMapping parameterSetFactory = forThisEventParameterSetMapper.mapParameters(method);

                        parameterSetFactory.addInput(this).addInput(executorFactorySource);

                        listener = new AnnotatedEventListener(factorySource, method, parameterSetFactory);
                    } else {
                        // A fresh mapper that excludes everything baseMapper supplies. Task
                        // methods can only receive a TaskCaller (slot 0) and the payload (slot 1).
                        ParameterSetMapper forThisEventParameterSetMapper = new ParameterSetMapper();
                        forThisEventParameterSetMapper.registerExcludedAll(baseMapper);
                        forThisEventParameterSetMapper.registerInputExpression(1, eventType);
                        forThisEventParameterSetMapper.registerInputFactory(0, TaskCaller.class);
                        forThisEventParameterSetMapper.registerInputValue(1, TransformDiContext.LOCATOR, eventType);
                        ParameterSetMapping parameterSetFactory = forThisEventParameterSetMapper.mapParameters(method);

                        parameterSetFactory.addInput(executorFactorySource);

                        listener = new TaskAnnotatedEventListener(executorFactorySource, method, parameterSetFactory);
                    }
                } catch (FatalException ex) {
                    // Mapping errors are rethrown with the event type appended, e.g. an error for
                    // a class named OrderPlaced ends with "; for Event:OrderPlaced".
                    String message = ex.getMessage() + "; for Event:" + eventType.getSimpleName();
                    throw new FatalException(message);
                }
                // Registration happens once per event type, so a method listing two types gets two
                // listeners with separately built mappings.
                registerListener(topics, eventType, predicate, listener);
            }
        }

        for(Method method : ANNOTATED_TIMER_FINDER.findAllDeclared(listenerTarget)) {
            // Timer methods may lack @OnEvent and are handled here independently of the loop
            // above; @Task decides between direct and task-backed invocation.
            boolean isTask = method.getAnnotation(Task.class)!= null;

            if(!isTask) {
                // Slots 0 and 1 take this router and the executor factory source added below; slot
                // 2 is a Date, which is presumably the firing time supplied by the timer listener.
                ParameterSetMapper parameterSetMapper = new ParameterSetMapper(baseMapper);
                parameterSetMapper.registerInputValue(0, EventSender.class);
                parameterSetMapper.registerInputFactory(1, TaskCaller.class);
                parameterSetMapper.registerInputValue(2, Date.class);
                ParameterSetMapping parameterSetFactory = parameterSetMapper.mapParameters(method);
                parameterSetFactory.addInput(this);
                parameterSetFactory.addInput(executorFactorySource);

                Class returnType = method.getReturnType();
                // isAssignableFrom matches Date or any supertype, so a method returning Object
                // lands here and is treated as returning its next firing date. A void return
                // matches neither check and falls to the fixed schedule.
                if (returnType.isAssignableFrom(Date.class)) {
                    EventListener listener = new EventTimerListener(factorySource, method, parameterSetFactory);
                    registerTimedEventVariableDate(listener);
                } else if(returnType.isAssignableFrom(TimeDelta.class)) {
                    EventListener listener = new EventTimerListener(factorySource, method, parameterSetFactory);
                    registerTimedEventVariableDelta(listener);
                } else {
                    EventListener listener = new EventTimerListener(factorySource, method, parameterSetFactory);
                    // The annotation value is trimmed and compared case-insensitively. "@daily"
                    // and "@hourly" have dedicated schedules, and any other value must parse as a
                    // TimeDelta, otherwise registration fails with a message naming the method.
                    String timeDeltaStr = StringUtil.trim(method.getAnnotation(OnEventTimer.class).value());
                    if ("@daily".equalsIgnoreCase(timeDeltaStr)) {
                        registerDailyEvent(listener);
                    } else if ("@hourly".equalsIgnoreCase(timeDeltaStr)) {
                        registerHourlyEvent(listener);
                    } else {
                        TimeDelta delta = TimeDelta.fromStringOrFatal(timeDeltaStr, String.format("%s time delta value invalid, see method %s", OnEventTimer.class.getSimpleName(), ReflectUtil.toString(method)));
                        registerTimedEvent(delta, listener);
                    }
                }
            } else {
                ParameterSetMapper parameterSetMapper = new ParameterSetMapper();
                parameterSetMapper.registerInputFactory(0, TaskCaller.class);
                parameterSetMapper.registerInputValue(1, Date.class);
                // Any parameter beyond the TaskCaller and Date slots is excluded rather than
                // resolved.
                parameterSetMapper.elseExclude();
                ParameterSetMapping parameterSetFactory = parameterSetMapper.mapParameters(method);
                parameterSetFactory.addInput(executorFactorySource);

                // The class is registered as a task source here too, in case no @OnEvent method
                // was a task.
                if(!registeredTask) {
                    taskRegistry.registerTask(listenerTarget, factorySource);
                    registeredTask = true;
                }

                TaskAnnotatedEventTimerListener listener = new TaskAnnotatedEventTimerListener(executorFactorySource, method, parameterSetFactory);
                String timeDeltaStr = StringUtil.trim(method.getAnnotation(OnEventTimer.class).value());
                if ("@daily".equalsIgnoreCase(timeDeltaStr)) {
                    // A daily timer gets a token pattern with one value per calendar day, and an
                    // hourly timer one value per hour. In both cases the named task method is
                    // marked unique. Custom deltas set neither the token nor the unique flag.
                    listener.setTimeContextToken("yyyyMMdd", TimeDelta.HOUR_DELTA);
                    // requireTaskMethod looks up the method by the @Task value, which only works
                    // because registerTask ran above.
                    TaskMethod task = taskRegistry.requireTaskMethod(method.getAnnotation(Task.class).value());
                    task.setUnique(true);
                    registerDailyEvent(listener);
                } else if ("@hourly".equalsIgnoreCase(timeDeltaStr)) {
                    listener.setTimeContextToken("yyyyMMdd.HH", TimeDelta.HOUR_DELTA);
                    TaskMethod task = taskRegistry.requireTaskMethod(method.getAnnotation(Task.class).value());
                    task.setUnique(true);
                    registerHourlyEvent(listener);
                } else {
                    TimeDelta delta = TimeDelta.fromStringOrFatal(timeDeltaStr, String.format("%s time delta value invalid, see method %s", OnEventTimer.class.getSimpleName(), ReflectUtil.toString(method)));
                    registerTimedEvent(delta, listener);
                }
            }
        }
    }
}
