/*
 * Lets a reusable criterion add itself to a SqlWhereClause.
 */
package welmevia.shared.jdbc.orm.sql;

public interface SqlWhereFragment {

    void applyTo(SqlWhereClause whereClause);

}
