/*
 * Produces a column definition for a given JDBC context.
 */
package welmevia.shared.jdbc.orm;

import welmevia.shared.jdbc.internal.JdbcContext;

public interface DbColumnDefFactory {

    public DbColumnDef buildColumnDef(JdbcContext context);
}
