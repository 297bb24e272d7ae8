/*
 * Routes payload objects to listeners registered by payload type and topic, and also runs
 * timer-driven listeners on a scheduled executor. sendEvent builds an Event and calls getHandlers,
 * which gathers handlers from handlerMap and from any added EventListenerStore and keeps those
 * whose matches check passes. Each surviving handler then goes through beforeEventBlock, its
 * listener and afterEvent. Router listeners have two scopes: a global list shared by all threads,
 * and a per-thread list kept in a ThreadLocal, so hooks added on one thread never see events sent
 * from another. Timed listeners are wrapped in TimedEventListenerCallable, which applies the same
 * before and after hooks on whichever thread runs it.
 */
package welmevia.shared.event;

import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.concurrent.ScheduledExecutor;
import welmevia.shared.predicate.Predicate;
import welmevia.shared.predicate.Predicates;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.util.AssertUtil;
import welmevia.shared.util.Closable;
import welmevia.shared.util.DayHour;
import welmevia.shared.util.TimeDelta;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class EventRouter implements EventSender {

    private static final Logger log = Logger.getLogger(EventRouter.class);

    /**
     * A single shared instance is used for every disable call, so enableEventsForThread can look
     * up and remove this same object.
     */
    private static final EventRouterListener STOP_LISTENER = new StopEventProcessingListener();

    /**
     * Timed, hourly and daily registrations all schedule onto this executor; runTimed, shutdown
     * and shutdownCron act on it.
     */
    private final ScheduledExecutor executor = new ScheduledExecutor("EventTimer", 2);

    /**
     * ConcurrentMap for main event listeners
     */
    private final ConcurrentMap<Class, List<EventListenerHandler>> handlerMap = new ConcurrentHashMap<Class, List<EventListenerHandler>>(30);

    /**
     * Copy-on-write, so beforeEventBlock and afterEvent can iterate it while another thread adds a
     * listener.
     */
    private final List<EventRouterListener> globalListeners = new CopyOnWriteArrayList<EventRouterListener>();

    /**
     * Each thread lazily gets its own empty list, kept in insertion order; addListenerThread
     * appends to its end.
     */
    private final ThreadLocal<LinkedList<EventRouterListener>> routerListeners = new ThreadLocal<LinkedList<EventRouterListener>>() {

        @Override
        protected LinkedList<EventRouterListener> initialValue() {
            return new LinkedList<EventRouterListener>();
        }
    };

    /**
     * A plain LinkedList, so every access synchronizes on the list itself; getHandlers copies it
     * under that lock.
     */
    private final List<EventListenerStore> listenerStores = new LinkedList<EventListenerStore>();

    /**
     * Holds the same callables that registerDailyEvent schedules, so runDaily can fire them again
     * on demand.
     */
    private final List<TimedEventListenerCallable> dailyListeners = new CopyOnWriteArrayList<TimedEventListenerCallable>();

    /**
     * Filled by both registerHourlyEvent and registerQuarterHourEvent, so runHourly runs both
     * kinds.
     */
    private final List<TimedEventListenerCallable> hourlyListeners = new CopyOnWriteArrayList<TimedEventListenerCallable>();

    /**
     * Read only when registerDailyEvent computes its first delay.
     */
    private DayHour minuteOfDayToRunDaily = new DayHour(4);

    public EventRouter setTimeToRunDaily(DayHour dayHour) {
        // Listeners that are already registered are not rescheduled, because their first delay was
        // computed once at registration.
        this.minuteOfDayToRunDaily = dayHour;
        return this;
    }

    public void disableEventsForThread() {
        // Each call appends another reference, so two disable calls need two enable calls before
        // the thread's list no longer holds it.
        addListenerThread(STOP_LISTENER);
    }

    public void enableEventsForThread() {
        // Removes only one occurrence, and does nothing if none is present; only the calling
        // thread's list is touched.
        routerListeners.get().removeFirstOccurrence(STOP_LISTENER);
    }

    /**
     * Blocks the specified topics and returns a Closable that will end the block
     */
    public Closable blockTopicsForThread(String... topics) {
        // The returned Closable removes only this blocker, and only from the list of the thread
        // that calls close.
        return addListenerThread(new TopicBlocker(topics));
    }

    public void runTimed() {
        executor.runScheduledItems();
    }

    public void runDaily() {
        // Runs each daily callable synchronously on the calling thread in registration order; a
        // failure is logged and the loop goes on.
        for (Runnable runnable : dailyListeners) {
            try {
                runnable.run();
            } catch (Exception ex) {
                log.error(ex);
            }
        }
    }

    public void runHourly() {
        // Runs synchronously on the calling thread and includes the quarter-hour callables; a
        // failure is logged and the loop goes on.
        for (Runnable runnable : hourlyListeners) {
            try {
                runnable.run();
            } catch (Exception ex) {
                log.error(ex);
            }
        }
    }

    public void shutdown() {
        // Stops the executor and drops all global listeners, but clears the thread-local list of
        // the calling thread only; other threads keep their lists.
        executor.shutdown();
        globalListeners.clear();
        routerListeners.remove();
    }

    public void shutdownCron() {
        // Unlike shutdown, this leaves the global and thread listeners in place.
        executor.shutdown();
    }

    public void addListenerGlobal(EventRouterListener listener) {
        synchronized (globalListeners) {
            globalListeners.add(listener);
        }
    }

    public Closable addListenerThread(final EventRouterListener listener) {
        // Appended last, so it runs after earlier thread listeners in both beforeEventBlock and
        // afterEvent.
        routerListeners.get().addLast(listener);
        return new Closable() {

            @Override
            public void close() {
                // Because routerListeners is thread-local, close must run on the registering
                // thread; from any other thread it removes from that thread's own list.
                routerListeners.get().remove(listener);
            }
        };
    }

    public void removeListenerThread() {
        // Pops the most recently added thread listener, whichever one it is; on an empty list
        // LinkedList.removeLast throws NoSuchElementException.
        routerListeners.get().removeLast();
    }


    public void addListenerStore(EventListenerStore store) {
        synchronized (listenerStores) {
            listenerStores.add(store);
        }
    }

    public EventListenerHandler registerListener(String topic, Class eventType, EventListener listener) {
        // The shorter overloads pass Predicates.TRUE, so any event of the right type and topic
        // passes the predicate check.
        return registerListener(new String[]{topic}, eventType, Predicates.TRUE, listener);
    }

    public EventListenerHandler registerListener(String[] topics, Class eventType, EventListener listener) {
        return registerListener(topics, eventType, Predicates.TRUE, listener);
    }

    /**
     * A null eventType fails the assertion before anything is stored. Null or empty topics fail
     * only in the EventListenerHandler constructor, after putIfAbsent has already run for
     * eventType.
     */
    public synchronized EventListenerHandler registerListener(String[] topics, Class eventType, Predicate<? super Event> eventCriteria, EventListener listener) {
        AssertUtil.assertNotNull(eventType, "EventType not be null");
        log.debug(String.format("Registered Listener(%s, %s)", Arrays.toString(topics), ReflectUtil.toString(eventType)));
        List<EventListenerHandler> handlerList = CollectionUtil.putIfAbsent(handlerMap, eventType, new CopyOnWriteArrayList<EventListenerHandler>());
        EventListenerHandler handler = new EventListenerHandler(topics, eventType, eventCriteria, listener);
        handlerList.add(handler);
        // The returned handler is how a listener is unregistered: closing it makes matches reject
        // every later event, while the handler stays in handlerMap.
        return handler;
    }

    public void registerTimedEvent(TimeDelta everyX, EventListener listener) {
        TimedEventListenerCallable callable = new TimedEventListenerCallable(listener, String.format("TimerEvery(%s)", everyX.toStringShort()));
        // Scheduled on the executor only and added to no list, so runDaily and runHourly never
        // fire it.
        executor.executeEveryWholeUnit(everyX, callable);
    }

    public void registerTimedEventVariableDate(EventListener listener) {
        TimedEventListenerCallable callable = new TimedEventListenerCallable(listener, "TimerVariableDate");
        executor.executeVariableDate(callable);
    }

    public void registerTimedEventVariableDelta(EventListener listener) {
        TimedEventListenerCallable callable = new TimedEventListenerCallable(listener, "TimerVariableDelta");
        executor.executeVariableDelta(callable);
    }

    public void registerDailyEvent(EventListener listener) {
        TimedEventListenerCallable callable = new TimedEventListenerCallable(listener, "TimerDaily");
        dailyListeners.add(callable);
        // The first run is delayed by the milliseconds until the next minuteOfDayToRunDaily after
        // now, and then repeats every day.
        executor.executeEvery(minuteOfDayToRunDaily.millsTillNext(new Date()), TimeDelta.days(1), callable);
    }

    public void registerHourlyEvent(EventListener listener) {
        TimedEventListenerCallable callable = new TimedEventListenerCallable(listener, "TimerHourly");
        hourlyListeners.add(callable);
        executor.executeEveryWholeUnit(TimeDelta.HOUR_DELTA, callable);
    }

    public void registerQuarterHourEvent(EventListener listener) {
        TimedEventListenerCallable callable = new TimedEventListenerCallable(listener, "Timer15min");
        // Stored with the hourly callables, so a manual runHourly also fires quarter-hour
        // listeners.
        hourlyListeners.add(callable);
        executor.executeEveryWholeUnit(TimeDelta.minutes(15), callable);
    }

    @Override
    public List<Object> sendEvent(String topic, Object payload) {
        // A null payload returns an empty list without building an Event or calling any hook.
        if (payload == null) return Collections.emptyList();
        Event event = new Event(topic, payload);
        List<EventListenerHandler> handlers = getHandlers(event);
        List<Object> results = new LinkedList<Object>();
        for (EventListenerHandler handler : handlers) {
            try {
                // A handler vetoed by a router listener adds nothing to results, so the list can
                // be shorter than the number of matching handlers.
                if (!beforeEventBlock(handler.listener, event)) {
                    final Object result = handler.listener.onEvent(event);
                    // The value stored is whatever the after-hooks return, not necessarily the
                    // listener's own result.
                    results.add(afterEvent(handler.listener, event, result));
                }
            } catch (InvocationTargetException ex) {
                // Reflective listeners wrap their failures, so the cause is logged to show the
                // real exception; the loop then continues with the next handler.
                log.error(String.format("EventHandler(%s) Error handling message(%s): %s", handler, event, ReflectUtil.toString(ex.getCause())), ex.getCause());
            } catch (Exception ex) {
                log.error(String.format("EventHandler(%s) Error handling message(%s): %s", handler, event, ReflectUtil.toString(ex)), ex);
            }
        }
        return results;
    }

    public List<EventListenerHandler> getHandlers(Event event) {
        List<EventListenerHandler> allHandlers = new LinkedList<EventListenerHandler>();
        // Handlers are looked up under each type that ReflectUtil.getAllInterfaces returns for the
        // payload's runtime class; a handler stored under a key outside that collection is not
        // found here.
        final Collection<Class> interfaces = ReflectUtil.getAllInterfaces(event.getPayload().getClass());
        for (Class iface : interfaces) {
            final List<EventListenerHandler> handlers = handlerMap.get(iface);
            if (handlers == null || handlers.isEmpty()) continue;
            allHandlers.addAll(handlers);
        }
        final List<EventListenerStore> stores;
        synchronized (listenerStores) {
            // Copied under the lock so that store callbacks run without holding it, and stores
            // added in the meantime do not disturb the loop.
            stores = new LinkedList<EventListenerStore>(listenerStores);
        }
        for (EventListenerStore store : stores) {
            List<EventListener> listeners = store.getListeners(this, event);
            for (EventListener listener : listeners) {
                // Each store listener is wrapped in a throwaway handler for exactly this event's
                // topic; it never enters handlerMap, so callers cannot close it.
                EventListenerHandler handler = new EventListenerHandler(new String[]{event.getTopic()},
                        ReflectUtil.toType(event.getPayload()), Predicates.TRUE, listener);
                allHandlers.add(handler);
            }
        }

        List<EventListenerHandler> matchedHandlers = new LinkedList<EventListenerHandler>();
        for (EventListenerHandler handler : allHandlers) {
            // Candidates from the map and from stores face the same checks: not closed, topic in
            // the set, payload an instance of eventType, predicate true.
            if (handler.matches(event)) {
                matchedHandlers.add(handler);
            }
        }
        return matchedHandlers;
    }

    /**
     * Pairs a listener with its topic, type and predicate filter; it is also the Closable that
     * registerListener returns to callers.
     */
    public class EventListenerHandler implements Closable {

        final Set<String> topics;
        final Class eventType;
        final Predicate eventPredicate;
        final EventListener listener;
        /**
         * Volatile, so a close on one thread is seen by sendEvent running on another.
         */
        volatile boolean closed = false;

        EventListenerHandler(String[] topics, Class eventType, Predicate eventPredicate, EventListener listener) {
            if (topics == null || topics.length < 1) throw new IllegalArgumentException("topic cannot be empty or null");
            if (eventType == null) throw new NullPointerException("eventType is null");
            // A null predicate is replaced with Predicates.TRUE rather than rejected.
            if (eventPredicate == null) eventPredicate = Predicates.TRUE;
            if (listener == null) throw new NullPointerException("listener is null");
            // Duplicate topics collapse; for example {"a","a","b"} gives a set of two.
            this.topics = new HashSet<String>(Arrays.asList(topics));
            this.eventType = eventType;
            this.eventPredicate = eventPredicate;
            this.listener = listener;
        }

        @Override
        public void close() {
            closed = true;
        }

        public boolean matches(Event event) {
            if (closed) return false;
            if (!topics.contains(event.getTopic())) return false;
            // isInstance accepts subclasses and implementers, so a handler keyed on an interface
            // matches any payload that implements it.
            if (!eventType.isInstance(event.getPayload())) return false;
            return eventPredicate.matches(event);
        }

        @Override
        public String toString() {
            return String.format("OnEvent(%s %s):%s", ReflectUtil.toString(eventType), topics, listener);
        }
    }

    /**
     * Adapts an EventListener for the executor and for runDaily and runHourly: call sends the
     * listener a fresh timer event, and run logs failures instead of throwing.
     */
    public class TimedEventListenerCallable implements Callable, Runnable {

        private final EventListener listener;
        private final String action;

        /**
         * The last event built by call, kept so that run can include it in its error message; it
         * is shared by every run of this callable.
         */
        private Event event;

        public TimedEventListenerCallable(EventListener listener, String action) {
            this.listener = listener;
            this.action = action;
        }

        @Override
        public Object call() throws Exception {
            // The topic is the simple name of the OnEventTimer annotation and the payload is the
            // current time, which EventTimerListener casts back to Date.
            event = new Event(OnEventTimer.class.getSimpleName(), new Date());
            // Hooks come from the thread running the callable, so on executor threads only the
            // global listeners and that thread's own list apply.
            if (!beforeEventBlock(listener, event)) {
                Object result = listener.onEvent(event);
                result = afterEvent(listener, event, result);
                return result;
            }
            // Null is returned when a hook vetoes the event.
            return null;
        }

        @Override
        public String toString() {
            return String.format("OnEventTimer(%s):%s", action, listener);
        }

        @Override
        public void run() {
            try {
                // Exceptions are caught and logged with the event, so a failure never escapes run.
                call();
            } catch (Exception ex) {
                log.error(String.format("(%s->%s) Event %s: %s", event, listener, action, ReflectUtil.toString(ex)), ex);
            }
        }
    }

    /**
     * Returns true when the event must be skipped. Global listeners are asked first, then thread
     * listeners in insertion order, and the first one to return false stops the loop.
     */
    public boolean beforeEventBlock(final EventListener listener, final Event event) {
        final List<EventRouterListener> threadListeners = routerListeners.get();
        for (EventRouterListener routerListener : globalListeners) {
            boolean _continue = routerListener.onEventBeforeHandled(event, listener);
            if (!_continue) {
                return true;
            }
        }
        for (EventRouterListener routerListener : threadListeners) {
            boolean _continue = routerListener.onEventBeforeHandled(event, listener);
            if (!_continue) {
                return true;
            }
        }
        return false;
    }

    /**
     * Threads the result through thread listeners first and global listeners second, the reverse
     * of beforeEventBlock; each gets the previous return value. For example, if the listener
     * returns 5 and a thread hook returns 6, a global hook receives 6.
     */
    public Object afterEvent(final EventListener listener, final Event event, Object result) {
        final List<EventRouterListener> threadListeners = routerListeners.get();
        for (EventRouterListener routerListener : threadListeners) {
            result = routerListener.onEventAfterHandled(event, listener, result);
        }
        for (EventRouterListener routerListener : globalListeners) {
            result = routerListener.onEventAfterHandled(event, listener, result);
        }
        return result;
    }
}
