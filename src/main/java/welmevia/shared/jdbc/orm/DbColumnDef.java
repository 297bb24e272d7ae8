/*
 * Describes a database column: its name, owning table, and flags for how its value is produced and
 * whether it is a key, version or immutable column.
 */
package welmevia.shared.jdbc.orm;

import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;
import welmevia.shared.jdbc.adaptor.JdbcValueAdaptorSource;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.predicate.EqualityOp;

public interface DbColumnDef extends DbColumnDefFactory, JdbcValueAdaptorSource {

    public String getFullName();

    DbTableDef getTable();

    public String getColumnName();

    public boolean isGenerated();

    public boolean isImmutable();

    public boolean isSequenced();

    public String getPrefix();

    public boolean isKey();

    public boolean isAlternateKey();

    public boolean isVersion();

    /**
     * Returns null unless an implementation overrides it.
     */
    @Override
    default JdbcValueAdaptor getAdaptor(JdbcContext context) {
        return null;
    }

    /**
     * Two columns are equal when both are null, or both are non-null with equal column names and
     * tables equal under DbTableDef.EQUALITY_OP; the name is checked first.
     */
    public static EqualityOp<DbColumnDef> EQUALITY_OP = (DbColumnDef left, DbColumnDef right) -> {
        if (left == null) {
            return right == null;
        }
        if (right == null) {
            return false;
        }
        if (!left.getColumnName().equals(right.getColumnName())) {
            return false;
        }
        if (!DbTableDef.EQUALITY_OP.testEquality(left.getTable(), right.getTable())) {
            return false;
        }
        return true;
    };

}
