/*
 * Provides a Ref that resolves its value fresh on every get. Each get opens a factory from the
 * source with the usage label, reads one instance, and closes the factory. The static factories
 * build a DiFactorySource over a store for an optional key and a type.
 */
package welmevia.shared.di;

import welmevia.shared.collection.Ref;
import welmevia.shared.util.Factory;
import welmevia.shared.util.FactorySource;

import org.apache.log4j.Logger;

public class DiRef<T> implements Ref<T> {
    private static final Logger log = Logger.getLogger(DiRef.class);

    private final FactorySource<T> source;
    private final String usage;

    public static <T> DiRef<T> fromStore(String usage, DiAdaptorStore store, Class<T> valueType) {
        // A null key requests the value by type alone.
        return new DiRef(usage, new DiFactorySource(store, new DiKeyTuple(null, valueType)));
    }

    public static <T> DiRef<T> fromStore(String usage, DiAdaptorStore store, String key, Class<T> valueType) {
        return new DiRef(usage, new DiFactorySource(store, new DiKeyTuple(key, valueType)));
    }

    public DiRef(String usage, FactorySource<T> source) {
        this.usage = usage;
        this.source = source;
    }

    public String toString() {
        return String.format("DiRef(%s)", usage);
    }

    public T get() {
        Factory<T> factory = source.open(usage);
        try {
            return factory.getInstance();
        }
        catch (DiTransientException ex) {
            log.warn(String.format("Di Error getting(%s)", source), ex);
            return null;
        }
        finally {
            // The factory is closed on every path out of get.
            factory.close();
        }
    }
}
