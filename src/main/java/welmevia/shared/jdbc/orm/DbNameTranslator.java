/*
 * Maps table names and column names, giving column translation the already-translated table name;
 * NULL returns both names unchanged.
 */
package welmevia.shared.jdbc.orm;

public interface DbNameTranslator {

    public String translateTableName(String tablename);

    public String translateColumnName(String newTableName, String columnName);

    public static final DbNameTranslator NULL = new DbNameTranslator() {
        @Override
        public String translateTableName(String tablename) {
            return tablename;
        }

        @Override
        public String translateColumnName(String newTableName, String columnName) {
            return columnName;
        }
    };
}
