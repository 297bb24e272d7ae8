/*
 * Checks for and creates tables in PostgreSQL through a JdbcConnection by querying
 * pg_catalog.pg_tables. createTable pulls the table name out of its CREATE TABLE text, returns
 * early when tableExists already finds it, creates the schema when the name is qualified, runs the
 * statement, then calls tableExists again as a final check. Both "already exists" errors are
 * swallowed, so repeated calls end quietly as long as the table is present afterwards.
 */
package welmevia.shared.jdbc.driver.postgres;

import welmevia.shared.jdbc.exception.JdbcDbObjectAlreadyExistsException;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcConnection;
import welmevia.shared.jdbc.internal.JdbcResultSet;
import welmevia.shared.util.SString;
import welmevia.shared.util.StringUtil;

import java.util.regex.Pattern;

public class PostgresUtil {

    public static boolean tableExists(JdbcConnection connection, String fullname) throws JdbcException {

        // Schema and table are lower-cased because PostgreSQL folds unquoted identifiers to lower
        // case in the catalog; empty parts become null.
        String schema = SString.wrap(fullname).head(".", false).toLower().toStringIfEmptyNull();
        String table = SString.wrap(fullname).tail(".", true).toLower().toStringIfEmptyNull();

        // An unqualified name is looked up in the public schema.
        if (schema == null) {

            schema = "public";
        }

        // query
        JdbcResultSet resultSet = connection.select("SELECT tablename FROM  pg_catalog.pg_tables WHERE schemaname = ? AND tablename  = ?",
                schema, table);
        try {

            String result = resultSet.readFirstAndClose(String.class);

            // True only when a row came back whose name matches the requested table, ignoring
            // case.
            return (result != null && result.equalsIgnoreCase(table));
        } finally {

            resultSet.close();
        }
    }

    /**
     * Case-insensitive; captures the name after CREATE TABLE, made of letters, digits, dots and
     * underscores and followed by a space, so "create table app.users (id int)" yields app.users.
     */
    private static Pattern TABLE_NAME_EXTRACT = Pattern.compile("CREATE TABLE ([a-zA-Z0-9._]+) ", Pattern.CASE_INSENSITIVE);

    public static void createTable(JdbcConnection connection, String sql) throws JdbcException {

        String tablename = StringUtil.extract(sql, TABLE_NAME_EXTRACT);

        if (tableExists(connection, tablename)) {

            return;
        }
        String schemaname = SString.wrap(tablename).head(".", false).toStringIfEmptyNull();
        if (schemaname != null) {
            // Try to create schema

            try {

                connection.executeCommand(String.format("CREATE SCHEMA %s", schemaname));
            } catch (JdbcDbObjectAlreadyExistsException e) {

                // ignore it
            }
        }

        // Create table
        try {

            connection.executeCommand(sql);
        } catch (JdbcDbObjectAlreadyExistsException e) {

            // ignore it
        }

        // Throws when the statement ran without error but the table is still not visible.
        if (!tableExists(connection, tablename)) {

            throw new JdbcException("Unable to create table: " + tablename);
        }

    }
}
