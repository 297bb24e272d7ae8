/*
 * Records, per thread, a nested trace of event dispatch while enabled. onEventBeforeHandled pushes
 * a new EventTrace whose parent is the thread's current trace, or a fresh root, and
 * onEventAfterHandled stores the result and moves back to the parent. Both hooks hand their input
 * back unchanged, so routing behaves the same with tracing on or off. disable rewinds each
 * thread's entry to its root so getData exposes whole traces; clear discards them.
 */
package welmevia.shared.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class TracingEventRouterListener implements EventRouterListener
{
    private final static Logger log = Logger.getLogger(TracingEventRouterListener.class);

    private final Map<Thread,EventTrace> threadToTrace = new ConcurrentHashMap();
    private volatile boolean enabled = false;


    public void enable()
    {
        enabled = true;
    }


    public void disable()
    {
        enabled = false;

        // Handlers still running when tracing is switched off never get their after-hook pop, so
        // each thread's entry is walked up to its root here; an entry already at its root is left
        // as is.
        for (Thread thread:threadToTrace.keySet()) {
            boolean changed = false;
            EventTrace trace = threadToTrace.get(thread);
            while (trace.parent != null) {
                trace = trace.parent;
                changed = true;
            }
            if (changed)  threadToTrace.put(thread, trace);
        }
    }


    public void clear()
    {
        threadToTrace.clear();
    }


    public void disableAndClear()
    {
        disable();
        clear();
    }


    public boolean isEnabled()
    {
        return enabled;
    }


    @Override
    public boolean onEventBeforeHandled(@NotNull Event event, @NotNull EventListener listener)
    {
        if (!enabled) return true;

        final Thread thread = Thread.currentThread();
        EventTrace parent = threadToTrace.get(thread);

        if (parent == null) {
            // First traced event on this thread: a root EventTrace with no event of its own
            // becomes the parent.
            parent = new EventTrace();
        }
        final EventTrace current = new EventTrace(parent,event,listener);
        threadToTrace.put(thread, current);

        return true;
    }


    @Override
    public Object onEventAfterHandled(Event event, EventListener listener, Object result)
    {
        if (!enabled)  return result;

        final Thread thread = Thread.currentThread();
        final EventTrace current = threadToTrace.get(thread);

        // An after-hook with no recorded trace, for example after clear or when tracing was
        // enabled mid-dispatch, records nothing.
        if (current == null) return result;

        current.result = result;
        if (enabled)  threadToTrace.put(thread, current.parent);

        return result;
    }


    /**
     * Returns the live concurrent map itself, so later events and clear are visible to the caller.
     */
    public Map<Thread,EventTrace> getData()
    {
        return threadToTrace;
    }
}
