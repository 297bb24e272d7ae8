/*
 * Contract for objects that extend a ContextPath, returning the new path.
 */
package welmevia.shared.util;

import org.jetbrains.annotations.NotNull;

public interface ContextPathElement {
    @NotNull ContextPath addContext(@NotNull ContextPath path);
}
