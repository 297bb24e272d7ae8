/*
 * Keeps a separate modifier list for each thread. add registers a modifier for the calling thread
 * only and returns a handle whose close removes it. apply runs the calling thread's modifiers in
 * insertion order on the input.
 */
package welmevia.shared.functor;

import java.util.LinkedList;
import java.util.List;

public class LocalModifierSet<T>
{
    private final ThreadLocal<List<Modifier<T>>> local =
            new ThreadLocal<List<Modifier<T>>>()
    {
        @Override
        protected List<Modifier<T>> initialValue() {
            return new LinkedList();
        }
    };


    public void apply(final T input)
    {
        final List<Modifier<T>> modifiers = local.get();
        for (Modifier<T> modifier:modifiers)
        {
            modifier.modify(input);
        }
    }


    public ModifierHandle<T> add(final Modifier<T> modifier)
    {
        final List<Modifier<T>> modifiers = local.get();
        modifiers.add(modifier);

        return new ModifierHandle(modifiers,modifier);
    }
}
