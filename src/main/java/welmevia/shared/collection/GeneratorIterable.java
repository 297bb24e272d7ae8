/*
 * Adapts a Generator to Iterable; every iterator() call wraps the same generator, so all iterators
 * share one stream of values.
 */
package welmevia.shared.collection;

import java.util.Iterator;

public class GeneratorIterable<T> implements Iterable<T> {
    private final Generator<T> generator;

    public GeneratorIterable(Generator<T> generator) {
        this.generator = generator;
    }

    @Override
    public Iterator<T> iterator() {
        return new GeneratorIterator<T>(generator);
    }
}
