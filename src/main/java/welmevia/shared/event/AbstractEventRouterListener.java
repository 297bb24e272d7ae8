/*
 * Default EventRouterListener that lets every event reach its listener and returns each handler's
 * result unchanged, so subclasses override only the hook they need.
 */
package welmevia.shared.event;

import org.jetbrains.annotations.NotNull;

public class AbstractEventRouterListener implements EventRouterListener {

    @Override
    public boolean onEventBeforeHandled(@NotNull Event event, @NotNull EventListener listener) {
        return true;
    }

    @Override
    public Object onEventAfterHandled(Event event, EventListener listener, Object result) {
        return result;
    }

}
