package welmevia.shared.util;

import welmevia.shared.di.DiTransientException;

import java.util.Objects;

/**
 * Wraps an existing object so it can be passed where a FactorySource or Factory is expected. Every
 * open returns this same factory and instance.
 */
public class InstanceFactory<T> implements FactorySource<T>, Factory<T> {

    public static <T> InstanceFactory<T> newInstance(T instance) {
        return new InstanceFactory(instance);
    }

    /**
     * Wraps an instance in an Managed Factory.
     * This is usually used to reuse methods and
     * apis that expect a factory.
     */
    private final T instance;

    /**
     * Creates Instance Factory with given service
     */
    public InstanceFactory(T instance) {
        this.instance = instance;
    }

    /**
     * Returns the Type of the service managed
     */
    @Override
    public Class getFactoryType() {
        // Uses the runtime class of the instance, so this throws if the wrapped instance is null.
        return instance.getClass();
    }

    /**
     * Returns this
     */
    @Override
    public Factory<T> open(String usage) {
        return this;
    }

    /**
     * Gets the raw Service to be used
     */
    @Override
    public T getInstance() throws DiTransientException {
        return instance;
    }

    /** Disregards */
    @Override
    public void commit() throws DiTransientException {
    }

    /** Disregards */
    @Override
    public void rollback() {
    }

    /** Disregards */
    @Override
    public void close() {
    }

    /**
     * Equality and hash use only the wrapped instance, so two factories over equal objects are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InstanceFactory)) return false;
        InstanceFactory<?> that = (InstanceFactory<?>) o;
        return Objects.equals(instance, that.instance);
    }

    @Override
    public int hashCode() {
        return Objects.hash(instance);
    }
}
