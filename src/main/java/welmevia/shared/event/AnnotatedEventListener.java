/*
 * Wraps one reflected method as an EventListener. For each event it builds the method's arguments
 * from the event and its payload. It opens a target instance from the factory source unless the
 * method is static, then invokes the method. Everything opened during the call is closed
 * afterwards.
 */
package welmevia.shared.event;

import welmevia.shared.collection.Lists;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.reflect.parameter.ParameterSet;
import welmevia.shared.reflect.parameter.ParameterSetMapping;
import welmevia.shared.util.ClosableSet;
import welmevia.shared.util.FactorySource;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

public class AnnotatedEventListener implements EventListener {
    private final FactorySource<?> listenerFS;
    private final Method method;
    private final ParameterSetMapping parameterSetFactory;
    private final boolean isStatic;

    public AnnotatedEventListener(FactorySource<?> listenerFS, Method method, ParameterSetMapping parameterSetFactory) {
        this.listenerFS = listenerFS;
        this.method = method;
        this.parameterSetFactory = parameterSetFactory;
        // Computed once so that onEvent can skip opening an instance and pass a null target for
        // static methods.
        isStatic = Modifier.isStatic(method.getModifiers());
    }

    public String toString() {
        return ReflectUtil.toString(method);
    }

    @Override
    public Object onEvent(Event event) throws Exception {
        ClosableSet closableSet = new ClosableSet(getClass());
        try {
            // Call-time inputs are the event followed by its payload; the mapping built by the
            // router resolves parameters from these.
            List inputs = Lists.list(event, event.getPayload());
            ParameterSet parameterSet = closableSet.manage(parameterSetFactory.toParameterSet(inputs));
            Object[] args = parameterSet.toObjects();
            Object listener;
            if (isStatic) {
                listener = null;
            } else {
                listener = closableSet.manage(listenerFS.open("onEvent")).getInstance();
            }

            // The method's return value is discarded; the listener reports true whenever the
            // invocation does not throw.
            method.invoke(listener, args);
            return true;
        } finally {
            // Closing in finally releases the parameter set and the opened instance even when the
            // invocation throws.
            closableSet.close();
        }
    }
}
