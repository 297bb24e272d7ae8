/*
 * Finds the adaptor for a Java class, a value, a JDBC type code or a database type name by
 * checking its own registered maps first and then asking each added factory in order. The manager
 * is itself a factory, so it can be nested inside another manager; the manager argument is passed
 * on to the inner factories. The getAdaptor methods return null when nothing matches, and the
 * requireAdaptor methods turn that null into a NullPointerException that names the type or value.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.transform.Transform;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Returns Jdbc Value Adaptor Class for class or jdbc type.
 */
public class JdbcValueAdaptorManager implements JdbcValueAdaptorFactory {
    /**
     * Fallback factories, asked in insertion order; the first one that returns a non-null adaptor
     * wins.
     */
    private final LinkedList<JdbcValueAdaptorFactory> factories = new LinkedList<JdbcValueAdaptorFactory>();
    /**
     * Keyed by the exact Class, so a lookup for a subclass does not find an adaptor registered for
     * its parent type.
     */
    private final Map<Class, JdbcValueAdaptor> typeToAdaptor = new HashMap<Class, JdbcValueAdaptor>();
    private final Map<Integer, JdbcValueAdaptor> jdbcToAdaptor = new HashMap<Integer, JdbcValueAdaptor>();
    /**
     * Keys are stored lower-cased, and lookups lower-case their argument too, so "JSONB" and
     * "jsonb" reach the same entry.
     */
    private final Map<String, JdbcValueAdaptor> dbTypeNameToAdaptor = new HashMap<String, JdbcValueAdaptor>();

    public JdbcValueAdaptorManager() {
    }

    public JdbcValueAdaptorManager(JdbcValueAdaptorFactory... factories) {
        this.factories.addAll(Arrays.asList(factories));
    }

    public JdbcValueAdaptorManager addFactory(JdbcValueAdaptorFactory factory) {
        factories.add(factory);
        return this;
    }

    /**
     * A second registration for the same key replaces the first, because these maps hold one
     * adaptor per key.
     */
    public JdbcValueAdaptorManager register(Class type, JdbcValueAdaptor adaptor) {
        typeToAdaptor.put(type, adaptor);
        return this;
    }

    public JdbcValueAdaptorManager register(int jdbc, JdbcValueAdaptor adaptor) {
        jdbcToAdaptor.put(jdbc, adaptor);
        return this;
    }

    public JdbcValueAdaptorManager registerForDbType(String name, JdbcValueAdaptor adaptor) {
        dbTypeNameToAdaptor.put(name.toLowerCase(), adaptor);
        return this;
    }

    /**
     * The new TransformJdbcValueAdaptor is built with the manager that is passed in, not this one,
     * and is then registered under type in this manager.
     */
    public <T> JdbcValueAdaptorManager register(JdbcValueAdaptorManager manager, Class<T> type, Transform<T, ?> transform) {
        TransformJdbcValueAdaptor adaptor = new TransformJdbcValueAdaptor<>(manager, transform);
        register(type, adaptor);
        return this;
    }

    /**
     * Find Adaptor for Type and Manager.
     */
    @Override
    public <T> JdbcValueAdaptor<T> getAdaptor(JdbcValueAdaptorManager manager, Class<T> type) {
        // The null check runs before the map lookup, so a null type fails with a clear message
        // instead of a miss.
        if (type == null)
            throw new NullPointerException("Type argument is Null");

        //this type has direct Adaptor
        JdbcValueAdaptor<T> adaptor = typeToAdaptor.get(type);
        if (adaptor != null)
            return adaptor;

        // Each factory gets the caller's manager, not this one, so it can resolve nested types
        // against the outermost manager.
        for (JdbcValueAdaptorFactory factory : factories) {
            adaptor = factory.getAdaptor(manager, type);
            if (adaptor != null)
                return adaptor;
        }
        return null;
    }

    /**
     * Find Adaptor for database type name or jdbc type and Manager.
     */
    @Override
    public JdbcValueAdaptor getAdaptor(JdbcValueAdaptorManager manager, String dbTypeName, int jdbcType) {
        // The database type name takes precedence over the JDBC code. For example, an adaptor
        // registered for "json" is used even when a JDBC code such as VARCHAR also has its own
        // adaptor.
        if (dbTypeName != null) {
            JdbcValueAdaptor adaptor = dbTypeNameToAdaptor.get(dbTypeName.toLowerCase());
            if (adaptor != null)
                return adaptor;
        }

        //this type has direct JDBC Adaptor
        JdbcValueAdaptor adaptor = jdbcToAdaptor.get(jdbcType);
        if (adaptor != null)
            return adaptor;

        for (JdbcValueAdaptorFactory factory : factories) {
            adaptor = factory.getAdaptor(manager, dbTypeName, jdbcType);
            if (adaptor != null)
                return adaptor;
        }
        return null;
    }

    public <T> JdbcValueAdaptor<T> requireAdaptor(Class<T> type) {
        JdbcValueAdaptor<T> adaptor = getAdaptor(type);
        if (adaptor == null)
            throw new NullPointerException("Adaptor not found for type \"" + type.getSimpleName() + "\"");
        return adaptor;
    }

    /**
     * For a null value getAdaptor returns a NullValueAdaptor, so the exception here is only thrown
     * for a non-null value whose class has no adaptor.
     */
    public <T> JdbcValueAdaptor<T> requireAdaptor(T value) {
        JdbcValueAdaptor<T> adaptor = getAdaptor(value);
        if (adaptor == null)
            throw new NullPointerException("Adaptor not found for value \"" + value + "\" of class:" + (value == null ? "null" : value.getClass()));
        return adaptor;
    }

    /**
     * Create a Literal String Representation of a Value.
     */
    public String toLiteralValue(Object value) {
        // Formats the value with the adaptor's _toLiteral, either the base class's quoting or a
        // subclass override.
        JdbcValueAdaptor<Object> adaptor = requireAdaptor(value);
        return adaptor._toLiteral(value);
    }

    public <T> JdbcValueAdaptor<T> getAdaptor(T value) {
        // A null value has no class to look up, so a new NullValueAdaptor is returned; it can only
        // bind SQL NULL.
        if (value == null)
            return new NullValueAdaptor<T>();

        // The lookup uses the runtime class. For example, a LinkedHashMap value is looked up as
        // LinkedHashMap, not as Map.
        return getAdaptor((Class<T>) value.getClass());
    }

    public <T> JdbcValueAdaptor<T> getAdaptor(Class<T> type) {
        return getAdaptor(this, type);
    }

    /**
     * With null as its first argument this call resolves to getAdaptor(String, int), so the name
     * lookup is skipped and only jdbcToAdaptor and the factories are tried.
     */
    public <T> JdbcValueAdaptor<T> getAdaptor(int jdbcType) {
        return getAdaptor(null, jdbcType);
    }

    public <T> JdbcValueAdaptor<T> getAdaptor(String dbTypeName, int jdbcType) {
        return getAdaptor(this, dbTypeName, jdbcType);
    }

    public <T> JdbcValueAdaptor<T> requireAdaptor(int jdbcType) {
        JdbcValueAdaptor<T> adaptor = getAdaptor(jdbcType);
        if (adaptor == null)
            throw new NullPointerException("Adaptor not found for jdbc type \"" + jdbcType + "\"");
        return adaptor;
    }

    /**
     * The message names both the code and the name, because the lookup tried both.
     */
    public <T> JdbcValueAdaptor<T> requireAdaptor(String dbTypeName, int jdbcType) {
        JdbcValueAdaptor<T> adaptor = getAdaptor(dbTypeName, jdbcType);
        if (adaptor == null)
            throw new NullPointerException("Adaptor not found for jdbc type \"" + jdbcType + "\" or name \"" + dbTypeName + "\"");
        return adaptor;
    }

}
