/*
 * Opens factories from factory sources, pulls instances out of them and closes them again, either
 * in bulk over arrays kept in matching order or around a single callback. fetch and with both tag
 * the opened factory with a usage label of the form SimpleClassName.usage, so a class named
 * ReportJob with usage "run" gives "ReportJob.run". Both close the factory in a finally block, so
 * it is released whether the callback returns or throws.
 */
package welmevia.shared.util;

import welmevia.shared.di.DiTransientException;
import welmevia.shared.predicate.Call;
import welmevia.shared.predicate.Fne1;

public abstract class FactoryUtil {

    public static <T> InstanceFactory<T> forValue(T value) {
        return new InstanceFactory(value);
    }

    /**
     * Each factory lands at the same index as its source, and all of them get the same usage
     * label.
     */
    public static Factory[] open(FactorySource[] sources, String usage) {
        Factory[] factories = new Factory[sources.length];
        int sourcesLength = sources.length;
        for(int i = 0; i < sourcesLength; i++) {
            factories[i] = sources[i].open(usage);
        }
        return factories;
    }

    public static Object[] getInstance(Factory[] factories) throws DiTransientException {
        Object[] objs = new Object[factories.length];
        int factoriesLength = factories.length;
        for(int i = 0; i < factoriesLength; i++) {
            objs[i] = factories[i].getInstance();
        }
        return objs;
    }

    /**
     * The opened factories are handed to the closable set and never closed here; instances are
     * drawn from the array that manage returns.
     */
    public static Object[] getInstances(ClosableSet closableSet, FactorySource[] sources, String usage) throws DiTransientException {
        Factory[] factories = closableSet.manage(open(sources, usage));
        return getInstance(factories);
    }

    public static void close(Factory[] factories) {
        for (Factory<?> factory : factories) {
            factory.close();
        }
    }

    public static <E, D> E fetch(FactorySource<D> source, Class inClass, String usage, Call<D, E> call) throws Exception {
        Factory<D> factory = source.open(inClass.getSimpleName()+"."+usage);
        try {
            return call.call(factory.getInstance());
        }
        finally {
            factory.close();
        }
    }

    /**
     * A DiTransientException from getInstance is rethrown wrapped in a RuntimeException, so
     * callers only have to declare E.
     */
    public static <R,D,E extends Exception> R with(FactorySource<D> source, Class inClass, String usage, Fne1<D, R, E> fn) throws E {
        Factory<D> factory = source.open(inClass.getSimpleName()+"."+usage);
        try {
            return fn.invoke(factory.getInstance());
        }
        catch(DiTransientException ex) {
            throw new RuntimeException(ex);
        }
        finally {
            factory.close();
        }
    }

}
