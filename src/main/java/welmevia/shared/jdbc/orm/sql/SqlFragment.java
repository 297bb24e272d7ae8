package welmevia.shared.jdbc.orm.sql;

import welmevia.shared.jdbc.internal.JdbcContext;

/**
 * Defines a snippet of SQL that can be inserted into a statement.
 *
 */
public interface SqlFragment {
    /**
     * @return the SQL fragment.
     */
    String buildSql(JdbcContext context, SqlNameResolver resolver);

}
