/*
 * Select over one primary table plus an SqlFromClause, where a subclass defines the selected items
 * and maps each row itself. The object is its own mapper factory and mapper, so every generator
 * shares this instance. It has no WHERE or ORDER BY, and its only bound parameters come from the
 * FROM clause.
 */
package welmevia.shared.jdbc.orm.select;

import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.jdbc.internal.JdbcStatement;
import welmevia.shared.jdbc.orm.DbTableDef;
import welmevia.shared.jdbc.orm.sql.SqlFromClause;
import welmevia.shared.jdbc.orm.sql.SqlNameResolver;

import java.util.LinkedList;
import java.util.List;

public abstract class DbSelectCustom extends DbSelect implements DbSelectMapperFactory, DbSelectMapper {

  private final DbTableDef primaryTable;
  private final DbResultItemSet resultItemSet;
  private final SqlFromClause fromClause;
  private final Class resultType;

  /**
   * defineSelect runs inside the constructor, after primaryTable, fromClause and resultItemSet are
   * set but before any subclass constructor body. If an override selects nothing, all columns of
   * the table are used.
   */
  public DbSelectCustom(DbTableDef table, Class resultType) {
    this.primaryTable = table;
    this.fromClause = new SqlFromClause(table);
    this.resultItemSet = new DbResultItemSet();
    this.resultType = resultType;

    defineSelect(resultItemSet, fromClause);
    if (resultItemSet.isEmpty()) resultItemSet.defineColumns(table);
  }

  public void defineSelect(DbResultItemSet columnSet, SqlFromClause fromClause) {
    columnSet.defineColumns(primaryTable);
  }

  @Override
  public abstract Object mapResult(DbResultSet db) throws JdbcException;

  public final ImmutableDbResultItemSet getSelectResultSet() {
    return resultItemSet;
  }

  /**
   * With isPrimaryIncluded false, only the extra FROM parts are returned, without the aliased
   * primary table.
   */
  public final String getFromClause(JdbcContext jdbc, SqlNameResolver resolver, boolean isPrimaryIncluded) {
    final String primaryPart;

    if (isPrimaryIncluded) {
      primaryPart = resolver.getTableNameWithAlias(primaryTable) + " "; // TODO needs space
    } else {
      primaryPart = "";
    }

    return primaryPart + fromClause.buildSqlClause(jdbc, resolver, false);
  }

  public final String getWhereClause(JdbcContext jdbc, SqlNameResolver resolver) {
    return null;
  }

  public final String getOrderClause(SqlNameResolver resolver) {
    return null;
  }

  public final DbTableDef getPrimaryTable() {
    return primaryTable;
  }

  public final Class getType() {
    return resultType;
  }

  public final void prepareFrom(JdbcStatement stmt) throws JdbcException {
    fromClause.prepare(stmt);
  }

  public final void prepareWhere(JdbcStatement stmt) throws JdbcException {
  }

  public final List<Object> getParameters(JdbcContext jdbc) {
    List<Object> params = new LinkedList<Object>();
    fromClause.appendParameterValues(jdbc, params);
    return params;
  }

  public final DbSelectMapperFactory getMapperFactory() {
    return this;
  }

  public final DbSelectMapper newMapper() {
    return this;
  }

  public final Class getResultType() {
    return resultType;
  }

  /**
   * Holds no pending item, so the generator ends as soon as the rows run out.
   */
  public final Object mapNext() {
    return null;
  }
}
