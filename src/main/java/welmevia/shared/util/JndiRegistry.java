/*
 * Wraps a JNDI naming context to look up objects by name with a type check, and can create the
 * standard initial context on request. tryLoadStandard logs and returns null when that context
 * cannot be built, while loadStandard throws a FatalException instead.
 */
package welmevia.shared.util;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class JndiRegistry {
    protected static final Logger log = Logger.getLogger(JndiRegistry.class);
    private final Context context;

    public static JndiRegistry tryLoadStandard() {
        try {
            return new JndiRegistry(new InitialContext());
        }
        catch(NamingException e) {
            log.warn("Cannot load jndi standard context", e);
            return null;
        }
    }

    public static JndiRegistry loadStandard() {
        try {
            return new JndiRegistry(new InitialContext());
        }
        catch(NamingException e) {
            throw new FatalException(e);
        }
    }

    public JndiRegistry(Context context) {
        this.context = context;
    }

    public <T> T lookup(String key, Class<T> type) {
        try {
            // A naming failure is logged and yields null. A value of the wrong type, or a null
            // value, throws a ClassCastException that names the key.
            Object value = context.lookup(key);
            if (!type.isInstance(value)) {
                throw new ClassCastException(String.format("Cannot cast Jndi(\"%s\")=%s to Class(%s)", key, value, type.getSimpleName()));
            }
            return type.cast(value);
        } catch (NamingException ex) {
            log.warn(String.format("Jndi.lookup(%s) error", key), ex);
            return null;
        }
    }

    public void close() {
        try {
            // Errors on closing are only logged.
            context.close();
        }
        catch(NamingException ex) {
            log.warn("Error closing jndi context, "+ex.getMessage(), ex);
        }
    }



}
