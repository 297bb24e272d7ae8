/*
 * Builds one T from the current result row; may throw JdbcException.
 */
package welmevia.shared.jdbc.internal;

import welmevia.shared.jdbc.exception.JdbcException;

public interface JdbcResultFactory<T> {
    T get() throws JdbcException;

}
