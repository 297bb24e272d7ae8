/*
 * Orders entities by where their index value appears in a list fixed at construction; subclasses
 * supply toIndexValue to extract that value.
 */
package welmevia.shared.collection;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class ExternalCustomSortComparator<E, I> implements Comparator<E> {
    private Map<I, Integer> externalCustomOrderMap = new HashMap<>();

    public ExternalCustomSortComparator(List<? extends I> externalCustomOrder) {
        // Starts at -1 so the first entry gets position 0; a value listed twice keeps its last
        // position.
        int i = -1;
        for (I external : externalCustomOrder) {
            i++;
            externalCustomOrderMap.put(external, i);
        }

    }

    public abstract I toIndexValue(E entity);

    @Override
    public int compare(@NotNull E leftEntity, @NotNull E rightEntity) {
        I leftIndex = toIndexValue(leftEntity);
        I rightIndex = toIndexValue(rightEntity);

        Integer leftPos = externalCustomOrderMap.get(leftIndex);
        Integer rightPos = externalCustomOrderMap.get(rightIndex);

        if (leftPos == null && rightPos == null) {
            return 0;
        }

        // Values missing from the list sort before listed ones and tie with each other; with order
        // [x, y], an unknown sorts before x, and x before y because 0 - 1 is negative.
        if (leftPos == null) {
            return -1;
        }

        if (rightPos == null) {
            return 1;
        }

        return (leftPos - rightPos);
    }
}
