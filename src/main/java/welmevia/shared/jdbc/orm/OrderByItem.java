/*
 * Describes one sort key: a non-null name and whether its order is reversed.
 */
package welmevia.shared.jdbc.orm;

import org.jetbrains.annotations.NotNull;

public interface OrderByItem {

    @NotNull
    String getName();

    boolean isReversed();
}
