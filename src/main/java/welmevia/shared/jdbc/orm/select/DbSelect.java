/*
 * Builds one SQL SELECT from parts that subclasses supply (select list, FROM, WHERE, ORDER BY and
 * their bound parameters), runs it on a session's read-only connection and turns the rows into
 * typed objects. buildContext assembles the SQL text, execute parses and binds it, and
 * DbSelectGenerator reads rows through a mapper and a Transform from the mapper's result type to
 * the requested class. The list, map, count, page and fetch methods all build on that generator or
 * on execute. The limit and offset fields are shared state: listPaged sets them, and they drive
 * either a SQL LIMIT/OFFSET or skipping in memory, depending on the flavor.
 */
package welmevia.shared.jdbc.orm.select;

import welmevia.shared.collection.ArrayValue;
import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.collection.Generator;
import welmevia.shared.collection.ListWithHitCount;
import welmevia.shared.collection.ListWithPageInfo;
import welmevia.shared.collection.Page;
import welmevia.shared.collection.PagerRequest;
import welmevia.shared.collection.page.ListPageSet;
import welmevia.shared.collection.page.PageSet;
import welmevia.shared.dao.DaoFatalException;
import welmevia.shared.dao.DaoIOException;
import welmevia.shared.dao.DaoObjectNotFoundException;
import welmevia.shared.dao.DaoRequiredValueException;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.jdbc.internal.JdbcResultSet;
import welmevia.shared.jdbc.internal.JdbcStatement;
import welmevia.shared.jdbc.orm.DaoUtil;
import welmevia.shared.jdbc.orm.DbColumnDef;
import welmevia.shared.jdbc.orm.DbColumnMapping;
import welmevia.shared.jdbc.orm.DbFlavor;
import welmevia.shared.jdbc.orm.DbSession;
import welmevia.shared.jdbc.orm.DbTableDef;
import welmevia.shared.jdbc.orm.DbTableMapping;
import welmevia.shared.jdbc.orm.sql.CountingSqlNameResolver;
import welmevia.shared.jdbc.orm.sql.SqlNameResolver;
import welmevia.shared.predicate.Closure;
import welmevia.shared.predicate.Predicate;
import welmevia.shared.predicate.Predicates;
import welmevia.shared.transform.Transform;
import welmevia.shared.util.Closable;
import welmevia.shared.util.DateUtil;
import welmevia.shared.util.FatalException;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.WrappedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class DbSelect {

  protected final static Logger log = Logger.getLogger(DbSelect.class);
  private final static int MAX_RESULT_SIZE = 10000;

  /**
   * Only positive values count; null or values of zero and below mean no limit or offset.
   */
  protected Integer limit;
  protected Integer offset;

  protected DbSelect() { }

  public abstract ImmutableDbResultItemSet getSelectResultSet();

  public abstract String getFromClause(JdbcContext jdbc, SqlNameResolver resolver, boolean isPrimaryIncluded);

  public abstract String getWhereClause(JdbcContext jdbc, SqlNameResolver resolver);

  public abstract String getOrderClause(SqlNameResolver resolver);

  public abstract DbTableDef getPrimaryTable();

  public abstract Class getType();

  public void prepareFrom(JdbcStatement stmt) throws JdbcException { }

  public abstract void prepareWhere(JdbcStatement stmt) throws JdbcException;

  public abstract List<Object> getParameters(JdbcContext jdbc);

  public abstract DbSelectMapperFactory getMapperFactory();

  /**
   * Extra objects that execute hands to every DbResultSet it creates; none by default.
   */
  public Map<Object, Object> getAdditionalDbResultSetObjects() {
    return Collections.emptyMap();
  }

  /**
   * Hook for subclasses to wrap the resolver that buildContext creates, so that every clause
   * resolves names through the wrapper.
   */
  protected SqlNameResolver wrapNameResolver(final SqlNameResolver resolver) {
    return resolver;
  }

  /**
   * Empty select: it has no table, no parameters and no mapper factory, so anything that asks for
   * a mapper (generator, list, fetchInto) cannot use it.
   */
  public static DbSelect NULL = new DbSelect() {

    @Override
    public DbResultItemSet getSelectResultSet() {
      return new DbResultItemSet();
    }

    @Override
    public String getFromClause(JdbcContext jdbc, SqlNameResolver resolver, boolean isPrimaryIncluded) {
      return "";
    }

    @Override
    public String getWhereClause(JdbcContext jdbc, SqlNameResolver resolver) {
      return "";
    }

    @Override
    public String getOrderClause(SqlNameResolver resolver) {
     return "";
    }

    @Override
    public Class getType() {
      return Void.class;
    }

    @Override
    public DbTableDef getPrimaryTable() {
      return null;
    }

    @Override
    public void prepareWhere(JdbcStatement stmt) {
    }

    @Override
    public List<Object> getParameters(JdbcContext jdbc) {
      return Collections.emptyList();
    }

    @Override
    public DbSelectMapperFactory getMapperFactory() {
      return null;
    }
  };

  @NotNull
  public final DbSelectModifier modify() {
    return new DbSelectModifier(this);
  }

  /**
   * One resolver is shared by every clause so that table aliases agree across the statement. The
   * FROM clause is built first, before the select list, WHERE and ORDER BY ask for names.
   */
  public final DbSelectContext buildContext(DbFlavor db, JdbcContext jdbc) {
    SqlNameResolver names = wrapNameResolver(new CountingSqlNameResolver());

    StringBuilder str = new StringBuilder();

    String fromClause = getFromClause(jdbc, names, true);

    final ImmutableDbResultItemSet resultItemSet = getSelectResultSet();

    str.append("SELECT ").append(resultItemSet.buildSql(names));

    str.append(" FROM ").append(fromClause);

    String whereClause = getWhereClause(jdbc, names);
    if (StringUtil.ne(whereClause)) {
      str.append(" WHERE ").append(whereClause);
    }

    String orderClause = getOrderClause(names);
    if (StringUtil.ne(orderClause)) {
      str.append(" ORDER BY ").append(orderClause);
    }

    // Only flavors that put LIMIT after ORDER BY get it in the SQL; IN_MEMORY flavors apply limit
    // and offset in list and listWithHitCount instead.
    if (isLimited() && DbFlavor.SelectLimitType.AFTER_ORDER_BY.equals(db.getSelectLimitType())) {
      String limitClause = buildLimitClause();
      str.append(limitClause);
    }

    return new DbSelectContext(resultItemSet, str.toString());
  }

  private final boolean isLimited() {
    return hasLimit() || hasOffset();
  }

  private final boolean hasLimit() {
    return limit != null && limit > 0;
  }

  private final boolean hasOffset() {
    return offset != null && offset > 0;
  }

  /**
   * With limit 20 and offset 40 this gives " LIMIT 20 OFFSET 40"; the leading space lets it be
   * appended straight after the ORDER BY or WHERE text.
   */
  private final String buildLimitClause() {
    final StringBuilder str = new StringBuilder();
    if (hasLimit()) {
      str.append(" LIMIT ").append(limit);
    }
    if (hasOffset()) {
      str.append(" OFFSET ").append(offset);
    }
    return str.toString();
  }

  @Override
  public final String toString() {
    return String.format("%s(%s)", getClass().getSimpleName(), getPrimaryTable());
  }

  public final String toDebugString(DbSession db) {
    return toDebugString(db.getFlavor(), db.getContext());
  }

  /**
   * Inlines the parameters into the SQL for logs and error messages only: each '?' is replaced in
   * order, dates become timestamp literals in ISO 8601 and strings are quoted without escaping.
   */
  public final String toDebugString(DbFlavor db, JdbcContext jdbc) {
    final String sql = buildContext(db, jdbc).getSql();
    final List<Object> values = getParameters(jdbc);
    for (int i = 0; i < values.size(); i++) {
      final Object value = values.get(i);
      if (value instanceof Date) {
        CollectionUtil.replace(values, i, "timestamp '" + DateUtil.toStringISO8601((Date) value) + "'");
      }
      if (value instanceof String) {
        CollectionUtil.replace(values, i, "'" + value + "'");
      }
    }
    final String debug = StringUtil.replaceFromList(sql, "?", values);
    return debug;
  }

  public static interface DbResultSetProcessor<T> {
    T process(DbResultSet db) throws Exception;
  }

  public final <T> DbSelectGenerator<T> generator(DbSession db, Class<T> type) {
    return new DbSelectGenerator<T>(db, type);
  }

  /**
   * Writes the pager's offset and limit into this select's own fields, so later calls on the same
   * object keep that paging.
   */
  public final <T> ListWithPageInfo<T> listPaged(DbSession db, Class<T> type, PagerRequest page, int limitDefault) throws DaoIOException {
    this.offset = page.getOffset();
    this.limit = page.getLimitOrMaxAndSet(limitDefault);
    ListWithHitCount<T> paged = listWithHitCount(db, type, true);

    return new ListWithPageInfo<T>(paged, paged.getHitCount(), page);
  }

  public final <T> ListWithHitCount<T> listWithHitCount(DbSession db, Class<T> type) throws DaoIOException {
    return listWithHitCount(db, type, true);
  }

  /**
   * When the hit count is wanted, a modified copy adds count(*) over() to the select list, so each
   * row carries the row count of the query before paging. With no rows the count stays 0.
   */
  public final <T> ListWithHitCount<T> listWithHitCount(DbSession db, Class<T> type, boolean appendHitCountInQueryIfNeeded) throws DaoIOException {

    if (!appendHitCountInQueryIfNeeded) {
      return ListWithHitCount.withoutHitCount(list(db, type));
    }

    final DbSelectModifier select = modify();

    // window function: every row carries the total row count of the unlimited query
    final String hitCountKey = "_hit_count";
    select.selectCustom(hitCountKey, "count(*) over()");

    // The capacity comes from this select's limit, or 1000 when it has none.
    final List<T> results = new ArrayList<T>(limit != null && limit > 0 ? limit : 1000);

    int hitCount = 0;

    // flavors without SQL paging apply offset and limit while reading the rows
    final boolean inMemory = isLimited() && DbFlavor.SelectLimitType.IN_MEMORY.equals(db.getFlavor().getSelectLimitType());
    final int resultSkip = inMemory && hasOffset() ? offset : 0;
    final int resultLimit = inMemory && hasLimit() ? limit : Integer.MAX_VALUE;
    int resultCount = 0;

    final DbSelectGenerator<T> generator = select.generator(db, type);

    try {
      T item = null;
      while ((item = generator.next()) != null) {

        hitCount = generator.getResultSet().readValue(hitCountKey, Integer.class);

        // Example for offset 2 and limit 3 in memory: rows 1 and 2 are skipped, rows 3 to 5 are
        // added (1 to 3 past the skip), and row 6 stops the loop. The hit count has already been
        // read from each row, skipped ones included.
        if (resultSkip >= ++resultCount) continue;
        if (resultLimit < resultCount - resultSkip) break;

        results.add(item);
      }
    } catch (WrappedException ex) {
      throw DaoUtil.rethrowSelect(ex);
    } catch (JdbcException ex) {
      throw DaoUtil.rethrowSelect(ex);
    } finally {
      generator.close();
    }

    return new ListWithHitCount<T>(results, hitCount);
  }

  public final <T> List<T> list(DbSession db, Class<T> type) throws DaoIOException {
    return list(db, type, Predicates.TRUE);
  }

  /**
   * The filter runs before the in-memory skip and limit, so those count matching rows only. With
   * SQL paging the database has already cut the rows, so the filter can leave fewer than the
   * limit.
   */
  public final <T> List<T> list(DbSession db, Class<T> type, Predicate<? super T> filter) throws DaoIOException {

    final DbFlavor.SelectLimitType limitType = db.getFlavor().getSelectLimitType();

    // flavors without SQL paging apply offset and limit while reading the rows
    final int resultSkip;
    final int resultLimit;
    if (isLimited() && DbFlavor.SelectLimitType.IN_MEMORY.equals(limitType)) {
      resultSkip = hasOffset() ? offset : 0;
      resultLimit = hasLimit() ? limit : Integer.MAX_VALUE;
    } else {
      resultSkip = 0;
      resultLimit = Integer.MAX_VALUE;
    }

    final List<T> results = new ArrayList<T>(1000);

    final Generator<T> generator = generator(db, type);
    try {

      int resultCount = 0;

      T item = null;
      while ((item = generator.next()) != null) {

        if (!filter.matches(item)) continue;

        if (resultSkip < ++resultCount) {

          if (resultLimit < resultCount - resultSkip) break;

          results.add(item);
        }
      }

      return results;

    } catch (WrappedException ex) {
      throw DaoUtil.rethrowSelect(ex);
    } finally {
      generator.close();
    }
  }

  public final <K, T> Map<K, T> map(DbSession db, Class<T> type, DbColumnMapping keyColumn, Class<K> keyType) throws DaoIOException {
    return map(db, type, keyColumn, keyType, Predicates.TRUE);
  }

  /**
   * Keys come from keyColumn's property on each mapped item. A later item with an equal key
   * replaces the earlier one, and the LinkedHashMap keeps the order of first insertion.
   */
  public final <K, T> Map<K, T> map(DbSession db, Class<T> type, DbColumnMapping keyColumn, Class<K> keyType, Predicate<? super T> filter) throws DaoIOException {

    final Generator<T> generator = generator(db, type);

    final Map<K, T> results = new LinkedHashMap<K, T>(100);

    try {

      T item = null;
      while ((item = generator.next()) != null) {

        if (!filter.matches(item)) continue;

        K key = (K) keyColumn.getProperty(item);

        results.put(key, item);
      }

      return results;

    } catch (WrappedException ex) {
      throw DaoUtil.rethrowSelect(ex);
    } finally {
      generator.close();
    }
  }

  /**
   * Runs a copy with the select list replaced by count(*) and no ORDER BY. An empty result set is
   * treated as fatal, since a plain count query returns one row.
   */
  public final int count(DbSession db) throws DaoIOException {

    final String NAME = "cnt";

    final DbSelectModifier select = modify();
    select.clearSelectedItems().selectCustom(NAME, "count(*)");
    select.clearOrderBy();

    final DbResultSet resultSet = select.execute(db);

    try {
      if (!resultSet.moveToNext()) throw new DaoFatalException("No results!");

      final int count = resultSet.readValue(NAME, Integer.class);

      return count;

    } catch (JdbcException ex) {
      throw DaoUtil.rethrowSelect(ex);
    } finally {
      resultSet.close();
    }
  }

  /**
   * Selects only the given columns and counts the distinct value tuples in memory, so every
   * matching row is read from the database.
   */
  public final int countDistinct(DbSession db, DbColumnDef... selectBy) throws DaoIOException {

    final DbSelectModifier select = modify();
    select.clearSelectedItems().select(Arrays.asList(selectBy));
    select.clearOrderBy();

    final DbResultSet resultSet = select.execute(db);

    try {
      HashSet<ArrayValue> uniqueSet = new HashSet<ArrayValue>();

      while (resultSet.moveToNext()) {
        final Object[] valueArray = new Object[selectBy.length];

        for (int i = 0; i < selectBy.length; i++) {
          final Object value = resultSet.readValue(selectBy[i], Object.class);
          valueArray[i] = value;
        }

        final ArrayValue aValue = new ArrayValue(valueArray);
        uniqueSet.add(aValue);
      }

      return uniqueSet.size();

    } catch (JdbcException ex) {
      throw DaoUtil.rethrowSelect(ex);
    } finally {
      resultSet.close();
    }
  }

  public final boolean exists(DbSession db) throws DaoIOException {
    return count(db) > 0;
  }

  public final <T> Page<T> page(final DbSession db, final Class<T> type) throws DaoIOException {

    return new DbSelectPager<T>(new DbSelectPager.Fetcher<T>() {

      @Override
      public ListWithHitCount<T> fetch(int offset) throws DaoIOException {

        DbSelectModifier select = modify();

        select.setOffset(offset);

        return select.listWithHitCount(db, type);
      }
    });
  }

  /**
   * With maxInMemorySize of zero or less no count is run and the size is taken as
   * Integer.MAX_VALUE, so paging is always left to DbSelectPageSet. Example: limit 500 and a count
   * of 120 load all 120 rows into a ListPageSet.
   */
  public final <T> PageSet<T> page(DbSession db, Class<T> type,
                                   int pageSize, int maxInMemorySize) throws DaoIOException {

    int resultSize;
    if (maxInMemorySize > 0) {
      resultSize = count(db);

    } else {
      resultSize = Integer.MAX_VALUE;
    }

    if (resultSize > maxInMemorySize) {

      DbSelectPageSet pageSetSelect = new DbSelectPageSet(this);
      return pageSetSelect.page(db, type, pageSize);

    } else {

      List<T> list = list(db, type);
      return new ListPageSet<T>(list, pageSize);
    }

  }

  /**
   * Loads the whole list and returns its first element, or null when there are no rows.
   */
  public final <T> T first(DbSession db, Class<T> type) throws DaoIOException {

    List<T> list = list(db, type);

    if (list.isEmpty()) return null;

    return list.get(0);
  }

  /**
   * Demands exactly one row: none raises DaoObjectNotFoundException and more than one raises
   * DaoFatalException, both carrying the debug SQL.
   */
  @NotNull
  public final <T> T fetch(DbSession db, Class<T> type) throws DaoObjectNotFoundException, DaoIOException {

    List<T> list = list(db, type);

    if (list.isEmpty()) throw new DaoObjectNotFoundException(toDebugString(db));
    if (list.size() > 1) throw new DaoFatalException("Expected only one but got " + list.size() + ", " + toDebugString(db));

    return list.get(0);
  }

  /**
   * Reloads the instance by its key values from a fresh select on the primary table. The mapper
   * comes from this select and must be a DbSelectTable. Each matching row is mapped into the same
   * instance, and no row leaves it unchanged without raising an exception.
   */
  public final void fetchInto(DbSession db, final Object instance) throws DaoObjectNotFoundException, DaoIOException, DaoRequiredValueException {

    final DbSelectMapper mapper = getMapperFactory().newMapper();

    DbTableMapping table = (DbTableMapping) getPrimaryTable();

    Map<DbColumnMapping, Object> keyMap = DaoUtil.getKeyMap(table, instance);

    DbSelectModifier select = new DbSelectTable(table, instance.getClass()).modify();

    for (Map.Entry<DbColumnMapping, Object> entry : keyMap.entrySet()) {
      DbColumnMapping column = entry.getKey();
      Object value = entry.getValue();

      if (value == null) throw new DaoRequiredValueException(String.format("%s is a required key", column));

      select.whereEquals(column, value);
    }

    select.forEachRow(db, new Closure<DbResultSet>() {

      @Override
      public void execute(DbResultSet resultSet) throws Exception {

        if (!(mapper instanceof DbSelectTable)) {
          throw new FatalException("Cannot fetchInto unless using simple mapping, see " + getPrimaryTable());
        }

        DbSelectTable tableMapper = (DbSelectTable) mapper;
        tableMapper.mapColumns(resultSet, instance);

      }

    });

  }

  /**
   * On success the statement belongs to the returned DbResultSet, and the caller must close it.
   * FROM parameters are bound before WHERE parameters, following the order of the placeholders in
   * the SQL. If parsing, binding or executing fails, the statement is closed here.
   */
  public final DbResultSet execute(DbSession db) throws DaoIOException {

    final DbSelectContext context = buildContext(db.getFlavor(), db.getContext());

    JdbcStatement stmt = null;

    try {
      final String sql = context.getSql();

      stmt = db.getReadOnlyConnection().parse(sql);

      prepareFrom(stmt);
      prepareWhere(stmt);

      if (log.isDebugEnabled()) {
        log.debug(stmt.toString());
      }

      final JdbcResultSet jdbcResultSet = stmt.execute();

      DbResultSet resultSet = new DbResultSet(context.getResultItemSet(), getAdditionalDbResultSetObjects(), stmt, jdbcResultSet);

      return resultSet;

    } catch (JdbcException ex) {
      JdbcStatement.close(stmt);

      throw DaoUtil.rethrowSelect(ex);
    }
  }

  /**
   * Any exception from the closure ends the loop and is rethrown through DaoUtil.rethrowSelect.
   * The result set is closed in every case.
   */
  public final void forEachRow(DbSession db, Closure<DbResultSet> process) throws DaoIOException {

    DbResultSet resultSet = execute(db);

    try {

      while (resultSet.moveToNext()) {

        try {
          process.execute(resultSet);
        } catch (Exception ex) {
          throw DaoUtil.rethrowSelect(ex);
        }
      }

    } catch (JdbcException ex) {
      throw DaoUtil.rethrowSelect(ex);
    } finally {
      resultSet.close();
    }
  }

  public final <T> void forEach(DbSession db, Class<T> type, Closure<T> process) throws DaoIOException {

    final DbSelectGenerator<T> generator = generator(db, type);
    try {
      T item = null;
      while ((item = generator.next()) != null) {
        try {
          process.execute(item);
        } catch (Exception ex) {
          throw DaoUtil.rethrowSelect(ex);
        }
      }
    } finally {
      generator.close();
    }
  }

  /**
   * Lazy, single-pass reader. The query runs on the first next(). Each row goes through the mapper
   * and then the transform; null from either is skipped.
   */
  public class DbSelectGenerator<T> implements Generator<T> {

    private final DbSession db;
    private final Class type;
    private final Transform<Object, T> transform;
    private final DbSelectMapper mapper;

    private DbResultSet resultSet = null;
    private Closable onClose = Closable.NULL;

    public DbSelectGenerator(DbSession db, final Class type) {
      this.db = db;
      this.type = type;

      // The transform converts from the mapper factory's result type to the requested type. It is
      // looked up once, and a missing one fails at construction.
      transform = db.getContext().getTransformLocator().findTransform(getMapperFactory().getResultType(), type);
      if (transform == null) throw new NullPointerException(String.format("Cannot find Transform(%s -> %s)", getMapperFactory().getResultType(), type));

      mapper = getMapperFactory().newMapper();
    }

    public DbSelectGenerator<T> onClose(Closable onClose) {
      this.onClose = onClose;
      return this;
    }

    /**
     * Stays null until the first call to next(), which callers such as listWithHitCount rely on to
     * read extra columns of the current row.
     */
    public DbResultSet getResultSet() {
      return resultSet;
    }

    @Override
    public T next() throws WrappedException {

      try {

        try {
          if (resultSet == null) {
            resultSet = execute(db);
          }

          while (true) {
            if (!resultSet.moveToNext()) {

              // the mapper may still hold a pending item once the rows are exhausted
              Object last = mapper.mapNext();
              if (last == null) return null;

              T item = transform.fromSource(last);
              return item;
            }

            Object result = mapper.mapResult(resultSet);
            if (result == null) continue;

            T value = transform.fromSource(result);
            if (value != null) return value;

          }

        } catch (JdbcException ex) {

          // An index out of range usually means the mapper reads columns the select list lacks, so
          // the inlined SQL is logged for diagnosis.
          if (StringUtil.contains(ex.getMessage(), "column index is out of range")) {

            final String str = toDebugString(DbFlavor.NULL, resultSet.getContext());

            log.error("Mapping Error?: " + ex.getMessage() + "\n" + str);
          }

          throw DaoUtil.rethrowSelect(ex);
        }

      } catch (Exception ex) {
        // Every failure, including the DaoIOException from rethrowSelect, leaves as a
        // WrappedException because Generator.next cannot throw checked exceptions.
        throw new WrappedException(ex);
      }
    }

    public Class getComponentType() {
      return type;
    }

    @Override
    public void close() {
      if (resultSet != null) resultSet.close();
      onClose.close();
    }
  }

  /**
   * Pairs the built SQL with the item set that DbResultSet uses to read the selected values back
   * by key.
   */
  public static class DbSelectContext {

    private final ImmutableDbResultItemSet resultItemSet;
    private final String sql;

    public DbSelectContext(ImmutableDbResultItemSet resultItemSet, String sql) {
      this.resultItemSet = resultItemSet;
      this.sql = sql;
    }

    public ImmutableDbResultItemSet getResultItemSet() {
      return resultItemSet;
    }

    public String getSql() {
      return sql;
    }
  }
}
