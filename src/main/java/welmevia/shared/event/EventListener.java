/*
 * Callback contract: receives a non-null event and returns a result object or throws any
 * exception.
 */
package welmevia.shared.event;

import org.jetbrains.annotations.NotNull;

public interface EventListener {
    Object onEvent(@NotNull Event event) throws Exception;
}
