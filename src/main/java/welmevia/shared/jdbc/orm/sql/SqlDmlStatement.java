/*
 * Gives access to a statement's WHERE and FROM clauses.
 */
package welmevia.shared.jdbc.orm.sql;

public interface SqlDmlStatement  {
    SqlWhereClause whereClause();
    SqlFromClause fromClause();
}
