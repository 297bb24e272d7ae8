/*
 * Contract for objects that set their parameters on a JdbcStatement and add their parameter values
 * to a list.
 */
package welmevia.shared.jdbc.internal;

import welmevia.shared.jdbc.exception.JdbcException;

import java.util.List;

public interface Preparable {
    public void prepare(JdbcStatement jdbcStatement) throws JdbcException;

    void appendParameterValues(JdbcContext context, List<Object> queryParameters);
}
