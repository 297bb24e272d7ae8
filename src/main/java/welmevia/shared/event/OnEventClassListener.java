/*
 * Forwards each event to a listener instance opened from listenerFS for that single event. The
 * factory is closed in a finally block, even when the listener throws, and toString shows only
 * listenerClass's simple name.
 */
package welmevia.shared.event;

import welmevia.shared.util.Factory;
import welmevia.shared.util.FactorySource;

public class OnEventClassListener implements EventListener {

    private final Class listenerClass;
    private final FactorySource<? extends EventListener> listenerFS;

    public OnEventClassListener(Class listenerClass, FactorySource<? extends EventListener> listenerFS) {
        this.listenerClass = listenerClass;
        this.listenerFS = listenerFS;
    }

    public String toString() {
        return listenerClass.getSimpleName();
    }

    public Object onEvent(Event event) throws Exception {
        Factory<? extends EventListener> factory = listenerFS.open("openEvent");
        try {
            EventListener listener = factory.getInstance();
            return listener.onEvent(event);
        } finally {
            factory.close();
        }
    }
}
