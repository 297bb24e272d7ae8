/*
 * Wraps a ConnectionSource in a Connection proxy that opens the real connection only on its first
 * use. Every proxied call except isClosed and close goes through
 * CachingConnectionSource.openConnection, which opens a connection once, passes it through the
 * ConnectionOpenListener and keeps the listener's result. Before that first use, isClosed reports
 * true and close does nothing, so no connection is opened just to be closed.
 */
package welmevia.shared.jdbc.internal;

import welmevia.shared.reflect.ProxyBuilder;
import welmevia.shared.reflect.ProxyHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

public abstract class ConnectionLazyOpenProxy {
    public static Connection newInstance(ConnectionSource source) {
        // The NULL listener hands back the opened connection unchanged.
        return newInstance(source, ConnectionOpenListener.NULL);
    }

    public static Connection newInstance(ConnectionSource source, ConnectionOpenListener listener) {
        CachingConnectionSource cache = new CachingConnectionSource(source, listener);
        // The handler and the cache it captures are private to one proxy, so each call to
        // newInstance opens its own connection. Its toString nests the cache's text, giving
        // "Lazy(Lazy(<source>))".
        ProxyHandler handler = new ProxyHandler() {
            @Override
            public String toString() {
                return "Lazy(" + cache + ")";
            }

            @Override
            public Object invoke(Object o, Method method, Object[] args) throws Throwable {
                // Methods are matched by name only, so any overload named isClosed or close takes
                // these branches.
                if ("isClosed".equals(method.getName())) {
                    if (cache.hasConnection())
                        return cache.openConnection().isClosed();
                    else
                        return true;
                } else if ("close".equals(method.getName())) {
                    // Close reaches the real connection only if one was opened, and it leaves the
                    // cached reference in place.
                    if (cache.hasConnection())
                        cache.openConnection().close();
                    return null;
                }
                // Reflection wraps whatever the target throws in InvocationTargetException;
                // rethrowing the cause lets callers see the driver's own SQLException.
                try {
                    return method.invoke(cache.openConnection(), args);
                } catch (InvocationTargetException ex) {
                    throw ex.getCause();
                }
            }
        };
        return ProxyBuilder.newProxy(Connection.class, handler);
    }

    /**
     * Runs once on each newly opened connection, and the connection it returns is the one cached
     * and used from then on, so it may configure the connection or return a replacement.
     */
    public static interface ConnectionOpenListener {
        static public final ConnectionOpenListener NULL = new ConnectionOpenListener() {
            @Override
            public Connection onConnectionOpen(Connection connection) throws SQLException {
                return connection;
            }
        };

        Connection onConnectionOpen(Connection connection) throws SQLException;
    }

    /**
     * Holds the single lazily opened connection that the proxy handler shares across all its
     * calls.
     */
    private static class CachingConnectionSource {
        private final ConnectionSource source;
        private final ConnectionOpenListener listener;
        private Connection connection;

        private CachingConnectionSource(ConnectionSource source, ConnectionOpenListener listener) {
            this.source = source;
            this.listener = listener;
        }

        public boolean hasConnection() {
            return connection != null;
        }

        /**
         * Opens at most once and caches the result. If the listener throws, the opened connection
         * is closed, nothing is cached, and the next call opens a connection from source again.
         */
        public Connection openConnection() throws SQLException {
            if (connection == null) {
                Connection opened = source.openConnection();
                try {
                    connection = listener.onConnectionOpen(opened);
                } catch (SQLException | RuntimeException ex) {
                    opened.close();
                    throw ex;
                }
            }
            return connection;
        }

        @Override
        public String toString() {
            return String.format("Lazy(%s)", source);
        }
    }

}
