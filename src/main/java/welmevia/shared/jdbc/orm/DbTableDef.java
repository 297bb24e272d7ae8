/*
 * Declares a table by name and columns, plus a shared equality operator that counts two
 * definitions equal when their table names match.
 */
package welmevia.shared.jdbc.orm;

import welmevia.shared.predicate.EqualityOp;

import java.util.List;

/** Table definition interface.
 */
public interface DbTableDef {
    String getTableName();

    List<? extends DbColumnDef> getColumns();

    EqualityOp<DbTableDef> EQUALITY_OP = new EqualityOp<DbTableDef>() {
        @Override public boolean testEquality(DbTableDef left, DbTableDef right) {
            // Two nulls are equal and one null is not; columns are never compared.
            if (left == null)
                return right == null;
            if (right == null)
                return false;
            if (!left.getTableName().equals(right.getTableName()))
                return false;
            return true;
        }
    };

}
