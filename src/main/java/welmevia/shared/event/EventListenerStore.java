/*
 * Lookup contract returning the non-null list of listeners for a given sender and event.
 */
package welmevia.shared.event;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface EventListenerStore {
    @NotNull List<EventListener> getListeners(@NotNull EventSender sender, @NotNull Event event);
}
