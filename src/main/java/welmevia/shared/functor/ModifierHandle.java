/*
 * Undoes one add on LocalModifierSet: close removes that modifier from the list it was added to.
 * List.remove drops only the first equal entry, so a modifier added twice needs two handles
 * closed.
 */
package welmevia.shared.functor;

import welmevia.shared.util.Closable;

import java.util.List;

public class ModifierHandle<T> implements Closable
{
    private final List<Modifier<T>> list;
    private final Modifier<T> modifier;

    public ModifierHandle(final List<Modifier<T>> list, final Modifier<T> modifier)
    {
        this.list = list;
        this.modifier = modifier;
    }


    public void close() {
        list.remove(modifier);
    }
}
