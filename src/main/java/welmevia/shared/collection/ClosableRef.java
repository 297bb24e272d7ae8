package welmevia.shared.collection;

import welmevia.shared.util.Closable;

/**
 * A Ref that can also be closed, combining both contracts in one type.
 */
public interface ClosableRef<T> extends Ref<T>, Closable {

}
