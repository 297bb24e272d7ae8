/*
 * Pages through the results of a select by first collecting the distinct keys of every matching
 * row, then loading each page one row at a time by key. DbSelectPrimaryKey runs a modified copy of
 * the select that reads only the key columns, and it maps each distinct key to its position in the
 * result order. DbPrimaryKeyLoader turns each key back into the base select with an equality
 * condition on every key column and fetches a single object. page() runs the key query at once and
 * hands the map, the page size and the loader to IdListPageSet, which loads the rows for the keys
 * it asks for. By default the keys are the primary table's key mappings.
 */
package welmevia.shared.jdbc.orm.select;

import welmevia.shared.collection.ArrayValue;
import welmevia.shared.collection.page.IdListPageSet;
import welmevia.shared.collection.page.PageLoader;
import welmevia.shared.collection.page.PageSet;
import welmevia.shared.dao.DaoIOException;
import welmevia.shared.dao.DaoObjectNotFoundException;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.orm.DaoUtil;
import welmevia.shared.jdbc.orm.DbColumnDef;
import welmevia.shared.jdbc.orm.DbColumnMapping;
import welmevia.shared.jdbc.orm.DbSession;
import welmevia.shared.jdbc.orm.DbTableDef;
import welmevia.shared.util.FatalException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DbSelectPageSet {

    protected static final Logger log = Logger.getLogger(DbSelectPageSet.class);

    private final DbSelect selectBase;
    private final List<DbColumnMapping> keyColumns;
    /**
     * Built once in the constructor; each call to page() runs its query again against the given
     * session.
     */
    private final DbSelectPrimaryKey selectIds;

    public DbSelectPageSet(DbSelect select) {
        this(select, toKeyList(select.getPrimaryTable()));
    }

    public DbSelectPageSet(DbSelect select, DbColumnMapping... keyColumnArray) {
        this(select, Arrays.asList(keyColumnArray));
    }

    public DbSelectPageSet(DbSelect select, List<DbColumnMapping> keyColumns) {
        this.selectBase = select;
        this.keyColumns = keyColumns;
        this.selectIds = new DbSelectPrimaryKey(keyColumns, selectBase);
    }

    public <T> PageSet<T> page(DbSession session, Class<T> type, int pageSize) throws DaoIOException {
        // Runs the key query immediately; the loader later uses the same session to load the rows
        // for each requested page.
        Map<Object, Integer> uniqueIds = selectIds.uniqueList(session);
        DbPrimaryKeyLoader<T> loader = new DbPrimaryKeyLoader<>(session, keyColumns, selectBase, type);
        return new IdListPageSet<>(uniqueIds, pageSize, loader);
    }

    public static class DbSelectPrimaryKey {

        private final DbSelect select;
        private final List<DbColumnMapping> keyColumns;

        public DbSelectPrimaryKey(List<DbColumnMapping> keyColumns, DbSelect select) {
            // Clearing the selected items leaves only the key columns, while the base select's
            // joins, conditions and ordering still apply, so key positions follow the base
            // select's order.
            this.select = select.modify()
                    .clearSelectedItems()
                    .select(keyColumns);
            this.keyColumns = keyColumns;

        }

        public Map<Object, Integer> uniqueList(DbSession session) throws DaoIOException {
            DbResultSet resultSet = select.execute(session);
            try {
                Map<Object, Integer> elementToPos = new LinkedHashMap<>();
                int pos = 0;
                while (resultSet.moveToNext()) {
                    // One value is read per key column, in keyColumns order, and the values are
                    // wrapped in an ArrayValue to form a single map key.
                    Object[] values = new Object[keyColumns.size()];
                    int i = 0;
                    for (DbColumnMapping column : keyColumns) {
                        values[i++] = resultSet.readValue(column);
                    }
                    Object result = new ArrayValue(values);
                    // Only the first occurrence of a key gets a position. Example: rows with keys
                    // A, B, A give A=0 and B=1.
                    if (!elementToPos.containsKey(result)) {
                        elementToPos.put(result, pos);
                        pos++;
                    }
                }
                // all keys are held in memory
                return elementToPos;
            } catch (JdbcException ex) {
                // JDBC failures are turned into the exception that DaoUtil.rethrowSelect returns,
                // and that exception is thrown.
                throw DaoUtil.rethrowSelect(ex);
            }
        }
    }

    private static class DbPrimaryKeyLoader<T> implements PageLoader<T> {

        private final DbSession session;
        private final List<DbColumnMapping> keyColumns;
        private final DbSelect selectBase;
        private final Class<T> type;

        private DbPrimaryKeyLoader(DbSession session, List<DbColumnMapping> keyColumns, DbSelect selectBase, Class<T> type) {
            this.session = session;
            this.keyColumns = keyColumns;
            this.selectBase = selectBase;
            this.type = type;
        }

        @Override
        public List<T> load(List<Object> ids) throws DaoIOException {
            try {
                List<T> results = new ArrayList<>(ids.size());
                // Issues one select per key, so a page of 20 keys runs 20 queries. Results are
                // returned in the same order as the keys.
                for (Object id : ids) {
                    DbSelect select = selectByPrimaryKey(id);
                    T element = select.fetch(session, type);
                    results.add(element);
                }
                return results;
            } catch (DaoObjectNotFoundException ex) {
                // A key found by the key query whose row is not found when fetched is rethrown
                // wrapped in FatalException, not skipped.
                throw new FatalException(ex);
            }
        }

        public DbSelect selectByPrimaryKey(Object keyObject) {
            Object[] values;
            // Accepts an array, an ArrayValue as produced by uniqueList, a collection, or a single
            // value for a one-column key. Values beyond the number of key columns are ignored.
            if (keyObject instanceof Object[]) {
                values = (Object[]) keyObject;
            } else if (keyObject instanceof ArrayValue) {
                values = ((ArrayValue) keyObject).toArray();
            } else if (keyObject instanceof Collection) {
                values = ((Collection) keyObject).toArray();
            } else {
                values = new Object[]{keyObject};
            }
            if (values.length < keyColumns.size()) {
                throw new IllegalArgumentException("not enought values \"" + Arrays.toString(values) + "\"" + "to map to " + keyColumns);
            }
            DbSelectModifier modifier = selectBase.modify();
            int i = 0;
            for (DbColumnMapping column : keyColumns) {
                Object value = values[i++];
                modifier.whereEquals(column, value);
            }
            return modifier;

        }

    }

    /**
     * Every column of the table must be a DbColumnMapping, including columns that are not keys,
     * and a table with no key columns is rejected.
     */
    static List<DbColumnMapping> toKeyList(DbTableDef tableDef) {
        List<DbColumnMapping> keyColumns = new ArrayList<>(tableDef.getColumns().size());
        for (DbColumnDef column : tableDef.getColumns()) {
            if (!(column instanceof DbColumnMapping)) {
                throw new IllegalArgumentException("Requires Mappings not just columns");
            }
            DbColumnMapping mapping = (DbColumnMapping) column;
            if (mapping.isKey()) {
                keyColumns.add(mapping);
            }
        }
        if (keyColumns.isEmpty()) {
            throw new IllegalArgumentException("No primary keys found for table " + tableDef);
        }
        return keyColumns;
    }

}
