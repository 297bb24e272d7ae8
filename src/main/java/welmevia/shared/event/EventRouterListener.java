package welmevia.shared.event;

import org.jetbrains.annotations.NotNull;

/**
 * Used for both topic and timer deliveries. A veto skips the listener call and every
 * after-callback for it.
 */
public interface EventRouterListener {

    /**
     * Called on an event before it is sent returning false will block the event
     *
     * @param event    The Event being sent
     * @param listener the listener
     * @return true of event continues false if it stops blocking the event
     */
    boolean onEventBeforeHandled(@NotNull Event event, @NotNull EventListener listener);

    /**
     * Called on an event after it is handled
     *
     * @param event    The Event being sent
     * @param listener the listener
     * @param result   the result returned by the listener
     * @return the result to send on to the caller of the event
     */
    Object onEventAfterHandled(@NotNull Event event, @NotNull EventListener listener, Object result);

}
