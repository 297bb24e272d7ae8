/*
 * Resolves a JDBC value adaptor for a Java class by finding a transform from that class to another
 * type the manager can already adapt, then pairing the two in a TransformJdbcValueAdaptor.
 * Successful results are cached per class. A per-thread list of the classes currently being
 * resolved stops recursion through the manager from looping.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformLocator;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Locates adaptor via transforms.
 */
public class TransformJdbcValueAdpatorFactory implements JdbcValueAdaptorFactory {

    /**
     * Holds only successes: a class with no usable transform is not cached, so it is searched
     * again on every call.
     */
    private final ConcurrentMap<Class, JdbcValueAdaptor> cache = new ConcurrentHashMap<Class, JdbcValueAdaptor>(10);
    private final ThreadLocal<List<Class>> classPathRef = new ThreadLocal<List<Class>>();
    private final TransformLocator locator;

    public TransformJdbcValueAdpatorFactory(TransformLocator locator) {
        this.locator = locator;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> JdbcValueAdaptor<T> getAdaptor(JdbcValueAdaptorManager manager, Class<T> type) {
        JdbcValueAdaptor<T> adaptor = cache.get(type);
        if (adaptor != null) {
            return adaptor;
        }
        List<Class> classPath = classPathRef.get();
        if (classPath == null) {
            classPath = new LinkedList<Class>();
            classPathRef.set(classPath);
        }
        // If A transforms to B, and resolving B through the manager comes back here for A, then A
        // is already on this thread's path. Returning null ends that branch instead of recursing
        // forever.
        if (classPath.contains(type)) {
            return null; //cycle
        }
        classPath.add(type);
        try {
            List<Transform<T, ?>> transformList = locator.findTransforms(type);
            for (Transform<T, ?> transform : transformList) {
                // The transforms are tried in the locator's order, and the first result type the
                // manager can adapt wins.
                JdbcValueAdaptor secondary = manager.getAdaptor(transform.getResultType());
                if (secondary != null) {
                    adaptor = new TransformJdbcValueAdaptor(transform, secondary);
                    cache.put(type, adaptor);
                    return adaptor;
                }
            }
            return null;
        } finally {
            // Runs on every exit, including a return or an exception, so the path is empty again
            // once the outermost call finishes.
            classPath.remove(type);
        }
    }

    /**
     * This factory resolves only by Java class, never by database type.
     */
    @Override
    public JdbcValueAdaptor getAdaptor(JdbcValueAdaptorManager manager, String dbTypeName, int jdbcType) {
        return null;
    }
}
