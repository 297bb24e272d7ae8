/*
 * Builds the SQL that selects one table's subset of rows, then writes those rows out as INSERT
 * text, copies them in batches to another connection, or deletes them. The WHERE body grows step
 * by step: criteria adds raw text, join nests an IN subquery and records a dependency in the
 * shared map, and parameter closes every open subquery around one bound placeholder. Select and
 * delete both alias the table as T0, which is the alias the constructor starts from. A
 * RemappedLookup can swap the table read from and rewrite each column value.
 */
package welmevia.shared.jdbc.migration;

import welmevia.shared.collection.MultiValueMap;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcChangeStatement;
import welmevia.shared.jdbc.internal.JdbcConnection;
import welmevia.shared.jdbc.internal.JdbcResultColumnMetaData;
import welmevia.shared.jdbc.internal.JdbcResultSet;
import welmevia.shared.jdbc.internal.JdbcStatement;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.util.Separator;
import welmevia.shared.util.StringUtil;
import welmevia.shared.util.TimeDelta;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.util.List;

import org.apache.log4j.Logger;

public class JdbcTableExtractor {

    private static final Logger log = Logger.getLogger(JdbcTableExtractor.class);
    /**
     * Public, static and mutable, so redirecting it changes where every extractor prints its
     * progress and error messages.
     */
    public static PrintStream out = System.out;
    private final String tableName;
    private final MultiValueMap<String, String> dependencies;
    /**
     * Text is appended as given, so any AND or spacing between custom criteria and join pieces
     * must come from the caller's strings.
     */
    private final StringBuilder criteria = new StringBuilder();
    /**
     * Alias of the innermost query level; the next join or parameter qualifies its column with it.
     */
    private String lastAlias;
    /**
     * Counter for alias numbers; it is 1 once the constructor has run.
     */
    private int depth = 0;

    public JdbcTableExtractor(String tableName) {
        // A standalone extractor gets its own dependency map, so dependsOn entries made here are
        // seen by no set.
        this(new MultiValueMap<String, String>(), tableName);
    }

    public JdbcTableExtractor(MultiValueMap<String, String> dependencies, String tableName) {
        this.dependencies = dependencies;
        this.tableName = tableName;

        // The post-increment yields "T0" and leaves depth at 1, matching the T0 alias in
        // buildSelectSql and buildDeleteSql.
        lastAlias = String.format("T%d", depth++);
    }

    public JdbcTableExtractor criteria(String customCriteria) {
        criteria.append(customCriteria);
        return this;
    }

    public JdbcTableExtractor dependsOn(String tableName) {
        // Both names are lowercased, which matches the lowercase keys that JdbcExtractorSet walks
        // when ordering tables.
        dependencies.put(this.tableName.toLowerCase(), tableName.toLowerCase());
        return this;
    }

    public JdbcTableExtractor join(String column, String innerTable) {
        return join(column, column, innerTable);
    }

    /**
     * Trace from a new extractor: join("a_id", "id", "b") raises depth to 2 and appends "T0.a_id
     * IN (SELECT T2.id FROM b T2 WHERE ", so the first joined alias is T2, not T1.
     */
    public JdbcTableExtractor join(String outerColumn, String innerColumn, String innerTable) {
        dependsOn(innerTable);
        depth++;
        String alias = String.format("T%d", depth);
        criteria.append(String.format("%s.%s IN (SELECT %s.%s FROM %s %s WHERE ", lastAlias, outerColumn, alias, innerColumn, innerTable, alias));
        lastAlias = alias;
        return this;
    }

    public void parameter(String column) {
        criteria.append(String.format("%s.%s = ?", lastAlias, column));
        // depth - 1 equals the number of joins, so each open subquery is closed; with one join,
        // depth 2 gives a single ")".
        criteria.append(StringUtil.repeat(")", depth - 1));
    }

    public int extractRows(JdbcConnection connection, Writer output, Object arg) throws IOException, JdbcException {
        return extractRows(RemappedLookup.NULL, connection, output, arg);
    }

    /**
     * Writes a header, then one INSERT with literal values per row, and returns the result set's
     * row number after the last row.
     */
    public int extractRows(RemappedLookup lookup, JdbcConnection connection, Writer output, Object arg) throws IOException, JdbcException {
        String sql = buildSelectSql(lookup);
        // Putting "--" after each newline keeps a multi-line query entirely inside SQL comment
        // lines.
        String document = String.format("--======== \"%s\" ========\n--\n--", tableName) + StringUtil.replaceSimple(sql, "\n", "\n--") + "\n--\n";
        output.write(document);

        JdbcStatement statement = null;
        JdbcResultSet resultSet = null;

        try {
            statement = connection.parse(sql);
            statement.bind(arg);
            resultSet = statement.execute();

            // Column names come from the result metadata, so the INSERT follows the column order
            // of SELECT * on the table or its alternate view.
            String insertBase = buildInsertBaseSql(resultSet.getColumnMetaData());

            while (resultSet.moveToNext()) {
                StringBuilder insertStr = new StringBuilder(insertBase);

                insertStr.append(" VALUES (");
                Separator sp = new Separator(",");
                for (JdbcResultColumnMetaData column : resultSet.getColumnMetaData()) {
                    insertStr.append(sp.getNext());
                    Object value = column.read(resultSet);
                    // The lookup may replace the value, for example with a remapped id, before it
                    // is turned into a literal.
                    value = lookup.getValue(tableName, column, value);
                    Object literal = column.getAdaptor().toLiteral(value);
                    insertStr.append(literal);
                }
                insertStr.append(");\n");
                output.write(insertStr.toString());
                // Flushing after every row makes partial output visible if a later row fails.
                output.flush();
            }
            return resultSet.getRowNumber();
        } finally {
            JdbcResultSet.close(resultSet);
            JdbcStatement.close(statement);
        }
    }

    /**
     *
     * @param sourceConn
     * @param destConn
     * @param arg
     * @param batchSize batch size
     * @return
     */
    public int transfer(JdbcConnection sourceConn, JdbcConnection destConn, Object arg, int batchSize) throws JdbcException {
        return transfer(RemappedLookup.NULL, sourceConn, destConn, arg, batchSize);
    }

    /**
     *
     * @param lookup
     * @param sourceConn
     * @param destConn
     * @param arg
     * @param batchSize batch size
     * @return
     */
    public int transfer(RemappedLookup lookup, JdbcConnection sourceConn, JdbcConnection destConn, Object arg, int batchSize) throws JdbcException {
        // Declared outside the try so the catch block can print it; it is still empty if the
        // failure comes before the INSERT text is built.
        StringBuilder insertSql = new StringBuilder();
        String selectSql = buildSelectSql(lookup);
        long startTime = System.currentTimeMillis();

        out.printf("Extracting \"%s\" aid=%s ", tableName, arg);

        JdbcStatement select = null;
        JdbcResultSet resultSet = null;
        JdbcChangeStatement insert = null;

        try {
            select = sourceConn.parse(selectSql);

            // The fetch size is never below 100: a batchSize of 50 fetches 100 rows at a time, a
            // batchSize of 500 fetches 500.
            if (batchSize > 100) { // fetch at least 100 records at a time
                select.setFetchSize(batchSize);// make it larger
            } else {
                select.setFetchSize(100);
            }

            select.bind(arg);

            resultSet = select.execute();

            String insertBase = buildInsertBaseSql(resultSet.getColumnMetaData());

            // The parameterised INSERT has one "?" per result column; for three columns it ends "
            // VALUES (?,?,?)".
            insertSql = new StringBuilder(insertBase);
            insertSql.append(" VALUES (");
            Separator sp = new Separator(",");
            int max = resultSet.getColumnMetaData().size();
            for (int i = 0; i < max; i++) {
                insertSql.append(sp.getNext());
                insertSql.append("?");
            }
            insertSql.append(")");

            insert = destConn.parseChange(insertSql.toString(), batchSize);

            while (resultSet.moveToNext()) {
                // Binding is positional, so values must be bound in the same column order used for
                // the INSERT column list and its placeholders.
                for (JdbcResultColumnMetaData column : resultSet.getColumnMetaData()) { //this must remain in the exact order

                    Object value = column.read(resultSet);
                    value = lookup.getValue(tableName, column, value);
                    insert.bind(value, column.getAdaptor());
                }
                /**
                 * commit after each executed batch
                 */
                boolean executed = insert.batch();
                // A commit follows each batch that batch() reports as executed, so rows reach the
                // destination batch by batch rather than in one final transaction.
                if (executed) {
                    destConn.commit();
                }
                // Prints a progress dot once every 100 rows.
                if (resultSet.getRowNumber() % 100 == 0) {
                    out.print(".");
                }
            }
            //bind the last ones in the batch buffer
            boolean executed = insert.finalizeAndClose();
            // Rows still waiting in the last partial batch are sent by finalizeAndClose, and a
            // commit follows only if it reports that something ran.
            if (executed) {
                destConn.commit();
            }
            int resultCount = resultSet.getRowNumber();
            out.printf("MOVED: %,d  runtime:%s%n", resultCount, TimeDelta.toNow(startTime));

            log.debug(String.format("Extracted %s(%s) count:%,d from %s to %s", tableName, arg, resultCount, sourceConn, destConn));

            return resultCount;
        } catch (Exception ex) {
            // Both SQL texts are printed before the exception is rethrown, so the caller still
            // sees the failure.
            out.printf("ERROR: %s runtime:%s%n", ReflectUtil.toString(ex), TimeDelta.toNow(startTime));
            out.printf("SELECT SQL:%n%s%n", selectSql);
            out.printf("INSERT SQL:%n%s%n", insertSql);

            throw ex;
        } finally {
            JdbcResultSet.close(resultSet);
            JdbcStatement.close(select);
            JdbcStatement.close(insert);
        }
    }

    /**
     *
     * @param connection
     * @param arg
     * @return number of rows deleted
     */
    public int delete(JdbcConnection connection, Object arg) throws JdbcException {
        out.printf("Deleting \"%s\" aid=%s (%s)... ", tableName, arg, connection);
        log.debug(String.format("Deleting %s(%s) from %s", tableName, arg, connection));

        JdbcStatement delete = null;
        try {
            // The same criteria and T0 alias as the select are used, so the rows removed are the
            // ones a transfer would read; the real table name is used, not any alternate view.
            String sql = buildDeleteSql();

            delete = connection.parse(sql);
            delete.bind(arg);
            int count = delete.executeAndClose();
            // The commit happens only after a successful delete; on an exception the catch
            // rethrows without committing.
            connection.commit();
            out.printf("%,d Deleted%n", count);
            return count;
        } catch (Exception ex) {
            out.printf("ERROR: %s%n", ReflectUtil.toString(ex));
            throw ex;
        } finally {
            JdbcStatement.close(delete);
        }
    }

    public String buildInsertBaseSql(List<JdbcResultColumnMetaData> columns) {
        StringBuilder builder = new StringBuilder();
        // The table name is used as given, not lowercased or replaced by a lookup view.
        builder.append("INSERT INTO ").append(tableName).append("(");
        Separator sp = new Separator(",");

        for (JdbcResultColumnMetaData column : columns) {
            builder.append(sp.getNext());
            builder.append(column.getName());
        }
        builder.append(")");
        return builder.toString();
    }

    public String buildSelectSql(RemappedLookup lookup) {
        StringBuilder builder = new StringBuilder();
        // The lookup may substitute a view name, while the alias stays T0 so that the criteria's
        // references still resolve.
        String tableName = lookup.lookupTableName(this.tableName);
        builder.append(String.format("SELECT * FROM %s %s", tableName, "T0"));

        if (criteria.length() > 0) {
            builder.append(" WHERE ").append(criteria);
        }
        return builder.toString();
    }

    public String buildDeleteSql() {
        StringBuilder builder = new StringBuilder();
        builder.append("DELETE FROM ").append(tableName).append(" ").append("T0");
        if (criteria.length() > 0) {
            builder.append(" WHERE ").append(criteria);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return "Extractor(" + tableName + ")";
    }
}
