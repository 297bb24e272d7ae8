/*
 * Wraps a JDBC ResultSet with cursor bookkeeping, typed reads through JdbcValueAdaptors,
 * row-to-map conversion and building objects through constructors. Reads and metadata calls may
 * advance the cursor on their own through movePastInitial. As a result, a first read made before
 * any moveToNext lands on row 1, and the next moveToNext reports that row instead of skipping it.
 * Column metadata is built once and cached. Closing can be repeated: it closes the ResultSet once,
 * notifies the owning JdbcResultSetFactory once, and runs any withOnClose callback once.
 * SQLExceptions are converted by the context's translator.
 */
package welmevia.shared.jdbc.internal;

import welmevia.shared.jdbc.adaptor.JdbcValueAdaptor;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.node.SObjectTransformer;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.util.AssertUtil;
import welmevia.shared.util.Closable;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.lang.reflect.Constructor;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class JdbcResultSet implements Closable {

    /**
     * Counter shared by all instances, giving each one a distinct id for toString; the third
     * result set created prints with /R3.
     */
    private static final AtomicInteger count = new AtomicInteger(0);
    private final int id;

    public static void close(Closable closable) {
        if (closable != null) {
            closable.close();
        }
    }

    public static void close(ResultSet resultSet) {
        if (resultSet == null) {
            return;
        }

        // SQLException is swallowed so that closing never throws; a null ResultSet is ignored
        // above.
        try {
            resultSet.close();
        } catch (SQLException e) {
            // ignore
        }
    }

    private final JdbcResultSetFactory statement;
    private final ResultSet resultSet;
    private final JdbcContext context;

    /**
     * Filled by getColumnMetaData on first use and reused afterwards; it stays an empty list if no
     * row was found.
     */
    private List<JdbcResultColumnMetaData> columnMetaDataList = null;

    /**
     * Volatile so close can test it without taking the lock; the second test under closeLock keeps
     * the close body to one run.
     */
    private volatile boolean closed = false;

    /**
     * Set when a read or metadata call advanced the cursor by itself. The next moveToNext clears
     * it instead of advancing again.
     */
    private boolean movedPastInitial = false;
    /**
     * Rows reached so far; 0 means the cursor has not yet landed on a row.
     */
    private int rowNumber = 0;
    /**
     * Becomes false once next() returns false, after interrupt, or from the start when there is no
     * ResultSet.
     */
    private boolean hasMore = true;

    /**
     * Epoch milliseconds at which the result set was opened; getOpenTime measures from this value.
     */
    private final long startTime;

    /**
     * Extra close callback, taken with getAndSet(null) so it runs at most once even when close is
     * called again or from several threads.
     */
    private final AtomicReference<Closable> closable = new AtomicReference<>(null);

    public JdbcResultSet(JdbcResultSetFactory statement, ResultSet resultSet, JdbcContext context) {
        this(statement, resultSet, context, System.currentTimeMillis());
    }

    public JdbcResultSet(JdbcResultSetFactory statement, ResultSet resultSet, JdbcContext context, long startTime) {

        AssertUtil.assertNotNull(statement, "Statement is null");
        AssertUtil.assertNotNull(context, () -> "Context is null: " + statement.toDebugString());

        id = count.incrementAndGet();

        this.statement = statement;
        this.resultSet = resultSet;
        this.context = context;
        this.startTime = startTime;
        // A null ResultSet behaves as an empty result: moves return false, reads return null,
        // isNull returns true, isDefined returns false and the metadata list is empty.
        this.hasMore = resultSet != null;
    }

    /**
     * Replaces any earlier callback and returns this for chaining.
     */
    public JdbcResultSet withOnClose(Closable closable) {
        this.closable.set(closable);
        return this;
    }

    public JdbcContext getContext() {
        return context;
    }

    public void interrupt() {
        // After this, moves return false and readValue returns null even on the current row,
        // because both check hasMore.
        hasMore = false;
    }

    public boolean isResultSetNull(){
        return resultSet == null;
    }

    public boolean moveToNext() throws JdbcException {

        // For example, readValue(1, type) on a fresh result set advances to row 1 and sets the
        // flag. The following moveToNext clears the flag and returns true without advancing, so a
        // loop still visits row 1.
        if (movedPastInitial) {
            // moved past initial already
            movedPastInitial = false;
            return hasMore;

        } else {
            // a call to read before a call to move to next logically
            // equals a move to next
            return _moveToNext();
        }


    }

    /**
     * Puts the cursor on a row before a read. It advances only when no row has been reached and no
     * earlier implicit advance happened; otherwise it just reports hasMore.
     */
    private boolean movePastInitial() throws JdbcException {

        if (rowNumber > 0) {
            // moved past initial already
            return hasMore;

        } else {
            // An earlier implicit advance did not reach a row, so hasMore is returned instead of
            // calling next() again.
            if (movedPastInitial) {
                return hasMore;

            } else {
                movedPastInitial = true;
                return _moveToNext();
            }
        }


    }

    private boolean _moveToNext() throws JdbcException {

        // Once hasMore is false, next() is not called again, whether the end was reached or
        // interrupt was called.
        if (!hasMore) {
            return false;
        }

        try {
            hasMore = resultSet.next();
            if (hasMore) {
                // Counts only rows actually reached, so an empty result leaves rowNumber at 0.
                rowNumber++;
            }
            return hasMore;
        } catch (SQLException ex) {
            throw context.getTranslator().translate(ex, "Error Moving to Next");

        }
    }

    public boolean isDone() {
        return !hasMore;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    /**
     * Picks the adaptor by Java class, whereas column metadata picks it by SQL type name and code.
     */
    private <T> JdbcValueAdaptor<T> getAdaptor(Class<T> type) {

        return context.getAdaptorManager().requireAdaptor(type);
    }

    public <T> T readValue(String name, Class<T> type) throws JdbcException {

        JdbcValueAdaptor<T> adaptor = getAdaptor(type);

        return readValue(name, adaptor);
    }

    public SObjectTransformer read(String name, Class type) throws JdbcException {

        JdbcValueAdaptor adaptor = getAdaptor(type);
        Object value = readValue(name, adaptor);
        // Returns the raw value wrapped in an SObjectTransformer, together with the context's
        // TransformLocator and the column name.
        return new SObjectTransformer(context.getTransformLocator(), name, value);
    }

    public <T> JdbcResultFactory<T> constructorFactoryByPosition(Class<T> type) throws JdbcException {
        // Uses the non-synthetic constructor with the most parameters (Kotlin's default-argument
        // constructor is synthetic). Arguments are taken from columns 1..n in parameter order.
        Constructor constructor = null;
        for (Constructor item : type.getDeclaredConstructors()) {
            // The test is strictly greater, so among constructors with the same parameter count
            // the first one returned wins. getDeclaredConstructors returns them in no particular
            // order.
            if (!item.isSynthetic() && (constructor == null || item.getParameterTypes().length > constructor.getParameterTypes().length)) {
                constructor = item;
            }
        }

        if (constructor == null) {
            throw new IllegalArgumentException("Unable to find constructor");
        }

        // Lets private constructors be invoked through reflection.
        constructor.setAccessible(true);
        return new JdbcConstructorResultFactory<>(constructor);
    }


    public <T> JdbcResultFactory<T> constructorFactory(Class<T> type, String names) throws JdbcException {

        List<String> nameList = StringUtil.split(names, ",");
        Constructor constructor = null;
        // Takes the first declared constructor whose parameter count equals the number of names,
        // for example "id,email" needs two parameters. Parameter types are not compared, and
        // synthetic constructors are not excluded.
        for (Constructor item : type.getDeclaredConstructors()) {
            if (item.getParameterTypes().length == nameList.size()) {
                constructor = item;
                break;
            }
        }

        if (constructor == null) {
            throw new IllegalArgumentException("Unable to find constructor with matching paramters for names");
        }

        constructor.setAccessible(true);
        return new JdbcConstructorResultFactory<>(constructor, nameList);
    }

    /**
     * Non-static inner class, so get() reads from the current row of the enclosing JdbcResultSet.
     */
    public class JdbcConstructorResultFactory<T> implements JdbcResultFactory<T> {

        final Constructor<T> constructor;
        final List<String> nameList;

        public JdbcConstructorResultFactory(Constructor<T> constructor) {
            this(constructor, null);
        }

        public JdbcConstructorResultFactory(Constructor<T> constructor, List<String> nameList) {
            this.constructor = constructor;
            this.nameList = nameList;
        }

        @Override
        public T get() throws JdbcException {

            Object[] args = new Object[constructor.getParameterTypes().length];

            for (int i = 0; i < args.length; i++) {

                if (nameList == null) {
                    // Parameter i reads column i + 1, so a three-parameter constructor reads
                    // columns 1, 2 and 3. Each value uses the adaptor for that parameter's
                    // declared class.
                    args[i] = readValue(i + 1, constructor.getParameterTypes()[i]);
                } else {
                    // Parameter i is paired with the i-th name from the split list.
                    args[i] = readValue(nameList.get(i), constructor.getParameterTypes()[i]);
                }
            }

            return ReflectUtil.newInstance(constructor, args);
        }
    }

    public <T> T readFirst(Class<T> type) throws JdbcException {
        // Reads column 1 of the current row, moving onto the first row if nothing has been read
        // yet.
        return readValue(1, type);
    }

    public <T> T readFirst(JdbcValueAdaptor<T> adaptor) throws JdbcException {
        return readValue(1, adaptor);
    }

    public <T> T readValue(int pos, Class<T> type) throws JdbcException {

        JdbcValueAdaptor<T> adaptor = getAdaptor(type);
        return readValue(pos, adaptor);
    }

    public <T> T readValue(String name, JdbcValueAdaptor<T> adaptor) throws JdbcException {

        // When no row is available this returns null, so a null result can mean either no row or
        // whatever the adaptor returned.
        if (!movePastInitial()) {
            return null;
        }

        return adaptor.read(context, resultSet, name);
    }

    public <T> T readValue(int pos, JdbcValueAdaptor<T> adaptor) throws JdbcException {

        if (!movePastInitial()) {
            return null;
        }

        return adaptor.read(context, resultSet, pos);
    }

    public <T> T readFirstAndClose(Class<T> type) throws JdbcException {

        JdbcValueAdaptor<T> adaptor = getAdaptor(type);

        return readFirstAndClose(adaptor);
    }

    public <T> T readFirstAndClose(JdbcValueAdaptor<T> adaptor) throws JdbcException {

        try {

            // This check handles the empty case. readFirst repeats it, but does not advance again
            // because rowNumber or movedPastInitial is already set.
            if (!movePastInitial()) {
                return null;
            }
            T value = readFirst(adaptor);
            return value;

        } finally {
            // Closes in finally, so the result set is closed whether the read returns a value,
            // finds no row or throws.
            close();
        }
    }

    public boolean isDefined(String name) {

        if (resultSet == null) {
            return false;
        }

        try {
            // The cursor is not positioned first. Any SQLException, whether for an unknown column,
            // a closed set or no current row, yields false.
            resultSet.getObject(name);
            return true;
        } catch (SQLException ex) {
            return false;
        }

    }

    public boolean isNull(int pos) throws JdbcException {

        if (resultSet == null) {
            return true;
        }

        try {
            // wasNull reports only on the most recent getObject, so the read must come right
            // before it. Unlike readValue, this does not advance the cursor.
            resultSet.getObject(pos);
            return resultSet.wasNull();
        } catch (SQLException ex) {
            throw context.getTranslator().translate(ex, String.format("Error reading column \"%s\"", pos));
        }
    }


    public boolean isNull(String name) throws JdbcException {

        if (resultSet == null) {
            return true;
        }

        try {
            resultSet.getObject(name);
            return resultSet.wasNull();
        } catch (SQLException ex) {
            throw context.getTranslator().translate(ex, String.format("Error reading column \"%s\"", name));
        }
    }


    public List<String> getColumnNames() throws JdbcException {


        List<JdbcResultColumnMetaData> columns = getColumnMetaData();
        List<String> names = new ArrayList<>(columns.size());
        for (JdbcResultColumnMetaData column : columns) {
            names.add(column.getName());
        }


        return names;
    }

    public List<JdbcResultColumnMetaData> getColumnMetaData() throws JdbcException {

        if (resultSet == null) {
            return Collections.emptyList();
        }

        // Returned as is on later calls, so changes to the returned list affect every later
        // readRow.
        if (columnMetaDataList != null) {
            return columnMetaDataList;
        }

        try {

            // Building metadata counts as the implicit advance, so a later moveToNext stays on row
            // 1. With no rows the cached list is empty, so readRow returns an empty map.
            if (!movePastInitial()) {
                columnMetaDataList = new ArrayList<>(0);
                return columnMetaDataList;
            }

            ResultSetMetaData rsmd = resultSet.getMetaData();

            int columnCount = rsmd.getColumnCount();
            columnMetaDataList = new ArrayList<>(columnCount);
            for (int pos = 1; pos <= columnCount; pos++) {
                JdbcResultColumnMetaData column = new JdbcResultColumnMetaData(context, rsmd, pos);
                columnMetaDataList.add(column);
            }

            return columnMetaDataList;
        } catch (SQLException ex) {
            throw context.getTranslator().translate(ex, "Exception Fetching ResultSetMetaData");
        }
    }

    public List<Map<String, Object>> list() throws JdbcException {
        // Reads every remaining row, presizing the list for 1000 entries.
        return list(1000);
    }


    public List<Map<String, Object>> list(int sizeEstimate) throws JdbcException {

        List<Map<String, Object>> results = new ArrayList<>(sizeEstimate);
        // Each turn moves and then reads. The first readRow builds and caches the metadata without
        // advancing again, because rowNumber is already above 0.
        while (moveToNext()) {
            results.add(readRow());
        }
        return results;
    }

    public Map<String, Object> readRow() throws JdbcException {

        List<JdbcResultColumnMetaData> metadata = getColumnMetaData();
        // LinkedHashMap keeps column order. When two columns share a name, the later column's
        // value replaces the earlier one.
        Map<String, Object> row = new LinkedHashMap<>(metadata.size());
        for (JdbcResultColumnMetaData col : metadata) {
            row.put(col.getName(), readValue(col.getPos(), col.getAdaptor()));
        }

        return row;
    }

    /**
     * Same as readRow but writes into the caller's map, overwriting keys that match column names
     * and keeping all other keys.
     */
    public void readRowInto(Map<String, Object> row) throws JdbcException {

        List<JdbcResultColumnMetaData> metadata = getColumnMetaData();
        for (JdbcResultColumnMetaData col : metadata) {
            row.put(col.getName(), readValue(col.getPos(), col.getAdaptor()));
        }
    }

    public boolean isClosed() {
        return closed;
    }

    private final Object closeLock = new Object();

    @Override
    public void close() {

        // Double-checked on the volatile flag, so concurrent callers produce a single ResultSet
        // close and a single releaseResultSet call.
        if (!closed) {
            synchronized (closeLock) {
                if (!closed) {
                    closed = true;
                    close(resultSet);
                    statement.releaseResultSet(this);
                }
            }
        }

        // Runs outside the lock and on every close call, but getAndSet(null) gives the callback to
        // only one caller. A callback set with withOnClose after a close runs on the next close
        // call.
        Closable closable = this.closable.getAndSet(null);
        if (closable != null) {
            closable.close();
        }

    }

    public JdbcResultSetFactory getStatement() {
        return statement;
    }

    public long getStartTime() {
        return startTime;
    }

    public TimeDelta getOpenTime() {
        // Measured when called, so the time keeps growing after close.
        return TimeDelta.toNow(startTime);
    }

    @Override
    public String toString() {
        // The statement's text followed by /R and the instance id, for example /R7 for the seventh
        // JdbcResultSet created.
        return statement.toString() + "/R" + id;
    }
}
