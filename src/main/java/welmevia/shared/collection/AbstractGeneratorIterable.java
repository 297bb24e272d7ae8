/*
 * Lets a Generator be used in for-each loops: every iterator() call wraps this same generator in a
 * new GeneratorIterator, and close() does nothing unless overridden.
 */
package welmevia.shared.collection;

import java.util.Iterator;

public abstract class AbstractGeneratorIterable<T> implements Iterable<T> , Generator<T> {

    private final Class type;

    protected AbstractGeneratorIterable(Class type) {
        this.type = type;
    }

    public Class getComponentType() {
        return type;
    }

    @Override
    public void close() {

    }

    @Override
    public Iterator<T> iterator() {
        return new GeneratorIterator<T>(this);
    }
}
