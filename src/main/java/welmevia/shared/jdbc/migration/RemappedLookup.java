/*
 * Lets extraction redirect which table or view is read and rewrite each column value as rows are
 * copied.
 */
package welmevia.shared.jdbc.migration;

import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcResultColumnMetaData;

public interface RemappedLookup {

    /**
     * NULL leaves table names and values unchanged; the overloads without a lookup argument use
     * it.
     */
    RemappedLookup NULL = new RemappedLookup() {
        @Override
        public String lookupTableName(String tableName) {
            return tableName;
        }

        @Override
        public Object getValue(String tableName, JdbcResultColumnMetaData column, Object input) throws JdbcException {
            return input;
        }
    };

    String lookupTableName(String tableName);

    Object getValue(String tableName, JdbcResultColumnMetaData column, Object input) throws JdbcException;
}
