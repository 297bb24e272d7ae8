/*
 * Holds the result of comparing two states as four read-only groups: removed, added and unchanged
 * elements, plus updates that pair an original with its current value. Instances are built
 * directly, through DiffBuilder, or by merging several diffs with combine, and transform maps
 * every element through a Converter into a new Diff. Iteration and isDifference look only at
 * changed content, while getSize counts all four groups.
 */
package welmevia.shared.collection;

import welmevia.shared.transform.Converter;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Represents a collection of updates as in removed, updated, added and unchanged
 * @param <T>
 */
public class Diff<T> implements Iterable<T> {
    /**
     * Merges the diffs group by group in argument order. LinkedHashSet drops repeats while keeping
     * first-seen order, so an element removed in two diffs appears once. Update does not override
     * equals, so only the very same Update instance is merged. With no arguments the result is an
     * empty Diff.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> Diff<T> combine(Diff<? extends T>... diffs) {
        Collection<T> removed = new LinkedHashSet<>(20);
        Collection<Update<T>> updated = new LinkedHashSet<>(20);
        Collection<T> added = new LinkedHashSet<>(20);
        Collection<T> same = new LinkedHashSet<>(20);

        for (Diff<? extends T> diff:diffs) {
            removed.addAll(diff.getRemoved());
            added.addAll(diff.getAdded());
            same.addAll(diff.getSame());

            for (Update<? extends T> update : diff.getUpdated()) {
                // The unchecked cast is needed because Update<? extends T> is not an Update<T>.
                // Update only exposes getters, so the cast only widens what they return.
                Update<T> recast = (Update<T>) update;
                updated.add(recast);
            }
        }

        return new Diff<>(
                removed,
                updated,
                added,
                same
        );
    }

    private final Collection<T> removed;
    private final Collection<Update<T>> updateList;
    private final Collection<T> added;
    private final Collection<T> sameList;

    public Diff(
            Collection<T> removed,
            Collection<Update<T>> updateList,
            Collection<T> added,
            Collection<T> same
    ) {
        // Each group is copied into a new ArrayList before wrapping, so later changes to the
        // caller's collections do not show through, and the getters cannot modify the Diff.
        this.removed = Collections.unmodifiableCollection(new ArrayList<>(removed));
        this.updateList = Collections.unmodifiableCollection(new ArrayList<>(updateList));
        this.added = Collections.unmodifiableCollection(new ArrayList<>(added));
        this.sameList = Collections.unmodifiableCollection(new ArrayList<>(same));
    }

    public int getSize() {
        // Each update counts once, not as two elements; for example, 1 removed, 2 updates, 0 added
        // and 3 same gives 6.
        return removed.size() + added.size() + sameList.size() + updateList.size();
    }

    public Collection<T> getRemoved() {
        return removed;
    }

    /**
     * Get the original and current values for what was updated
     * @return
     */
    public Collection<Update<T>> getUpdated() {
        return updateList;
    }

    /**
     * Get only the current values for each update
     * @return
     */
    public Collection<T> getUpdatedCurrentOnly() {
        // Builds a fresh list in update order on every call; changing it does not affect this
        // Diff.
        List<T> current = new ArrayList<>(updateList.size());

        for (Update<T> update:updateList) {
            current.add(update.getCurrent());
        }

        return current;
    }

    public Collection<T> getAdded() {
        return added;
    }

    public Collection<T> getSame() {
        return sameList;
    }

    /**
     * The iterator will iterate through the updated and added elements (but not the removed)
     * @return
     */
    @Override
    public Iterator<T> iterator() {
        // Removed and unchanged elements are skipped, and updates contribute only their current
        // value, so updates a->b plus added c yield b and c.
        return new CompositeIterator<>(
                getUpdatedCurrentOnly(), getAdded()
        );
    }

    /**
     * Returns true if there is any sort of difference
     * @return
     */
    public boolean isDifference() {
        // Unchanged elements do not count, so a Diff with only same entries reports false.
        return !removed.isEmpty() || !added.isEmpty() || !updateList.isEmpty();
    }

    /**
     * Converts every element of each group, and both sides of each update separately. DiffBuilder
     * collects into sets, so values that convert to equal results within a group collapse to one.
     * A TransformException from any conversion aborts the whole transform and is rethrown wrapped
     * in a FatalException.
     */
    public <E> Diff<E> transform(Converter<T,E> converter) {
        try {
            DiffBuilder<E> builder = new DiffBuilder<>();

            for (T item : getAdded()) {
                E newItem = converter.fromSource(item);
                builder.addAdded(newItem);
            }

            for (Update<T> u : getUpdated()) {
                E original = converter.fromSource(u.getOriginal());
                E curre = converter.fromSource(u.getCurrent());

                builder.addUpdated(original, curre);
            }

            for (T item : getRemoved()) {
                E newItem = converter.fromSource(item);
                builder.addRemoved(newItem);
            }

            for (T item : getSame()) {
                E newItem = converter.fromSource(item);
                builder.addSame(newItem);
            }

            return builder.toDiff();
        } catch (TransformException ex) {
            throw new FatalException(ex);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("removed:{\n  ").append(StringUtil.join(removed, "\n  ")).append("\n}\n");
        builder.append("updated:{\n  ").append(StringUtil.join(updateList, "\n  ")).append("\n}\n");
        builder.append("added:{\n  ").append(StringUtil.join(added, "\n  ")).append("\n}\n");
        builder.append("same:{\n  ").append(StringUtil.join(sameList, "\n  ")).append("\n}\n");
        return builder.toString();
    }

    public static class Update<T> {
        private final T original;
        private final T current;

        public Update(T original, T current) {
            this.original = original;
            this.current = current;
        }

        public T getOriginal() {
            return original;
        }

        public T getCurrent() {
            return current;
        }

        @Override
        public String toString() {
            return original + "->" + current;
        }
    }
}
