/*
 * Turns a reflected method into an EventListener for timer events. onEvent reads the event's Date
 * payload, has parameterSetFactory build the argument list for that time, and invokes the method.
 * A static method is invoked with no target; otherwise an instance is opened from listenerFS for
 * that one call. Everything gathered in closableSet is closed in the finally block, even when the
 * invocation throws.
 */
package welmevia.shared.event;

import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.reflect.parameter.ParameterSetMapping;
import welmevia.shared.util.ClosableSet;
import welmevia.shared.util.FactorySource;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;

public class EventTimerListener implements EventListener {
    private final FactorySource<?> listenerFS;
    private final Method method;
    private final ParameterSetMapping parameterSetFactory;
    private final boolean isStatic;

    public EventTimerListener(FactorySource<?> listenerFS, Method method, ParameterSetMapping parameterSetFactory) {
        this.listenerFS = listenerFS;
        this.method = method;
        this.parameterSetFactory = parameterSetFactory;
        // Computed once, so calls to static methods skip opening an instance.
        isStatic = Modifier.isStatic(method.getModifiers());
    }

    public String toString() {
        return ReflectUtil.toString(method);
    }

    public Class getReturnType() {
        return method.getReturnType();
    }

    public Object onEvent(Event event) throws Exception {
        ClosableSet closableSet = new ClosableSet(getClass());
        try {
            // This cast throws ClassCastException for a non-Date payload;
            // TimedEventListenerCallable always supplies a Date.
            Date time = (Date) event.getPayload();
            Object[] args = closableSet.add(parameterSetFactory.toParameterSet(time)).toObjects();
            final Object listener;
            if (isStatic) listener = null;
            else listener = closableSet.manage(listenerFS.open("onEvent")).getInstance();
            Object result = method.invoke(listener, args);
            return result;
        } finally {
            closableSet.close();
        }
    }
}
