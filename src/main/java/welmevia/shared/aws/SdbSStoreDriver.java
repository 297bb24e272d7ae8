/*
 * Stores mapped objects as SimpleDB items, with one domain named by tablename and an AwsSimpleDb
 * client doing the requests. save turns each mapped property into string attributes on one put,
 * keyed by the key mapping's value, with a conditional check on the version attribute. fetch and
 * the select driver read attribute maps back, and fromData rebuilds them as SNodeMaps. The select
 * and delete drivers share SdbSCriteria, which collects WHERE terms as strings. The domain is
 * created lazily before save, list and count, and a process-wide map records created domains so
 * later calls skip the create request.
 */
package welmevia.shared.aws;

import welmevia.shared.collection.ResultPage;
import welmevia.shared.dao.DaoIOException;
import welmevia.shared.dao.DaoValueException;
import welmevia.shared.dao.DaoVersionException;
import welmevia.shared.http.HttpCodeException;
import welmevia.shared.http.HttpRequestFactory;
import welmevia.shared.node.SModel;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeList;
import welmevia.shared.node.SNodeMap;
import welmevia.shared.serialization.Syntax;
import welmevia.shared.sstore.SCriteria;
import welmevia.shared.sstore.SDeleteDriver;
import welmevia.shared.sstore.SMapping;
import welmevia.shared.sstore.SMappingGroup;
import welmevia.shared.sstore.SSelectDriver;
import welmevia.shared.sstore.SStoreDriver;
import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformException;
import welmevia.shared.transform.Transformer;
import welmevia.shared.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

public class SdbSStoreDriver implements SStoreDriver {
    private final static Logger log = Logger.getLogger(SdbSStoreDriver.class);
    /**
     * Name under which fetch puts the item name into the attribute map, so fromData can read the
     * key from the same map as the other attributes; the delete driver also selects and reads it
     * by this name.
     */
    private static final String ITEM_NAME = "ItemName";
    /**
     * Shared by every driver instance in the process. A domain name present here has already had
     * createDomain sent; the value is only a marker.
     */
    private static final ConcurrentMap<String, Object> tablesCreated = new ConcurrentHashMap<String, Object>();
    private final AwsSimpleDb simpleDb;
    private final String tablename;

    public SdbSStoreDriver(HttpRequestFactory requestFactory, String acceesKey, String privateKey, String tablename) {
        simpleDb = new AwsSimpleDb(requestFactory, acceesKey, privateKey);
        this.tablename = tablename;
    }

    public SdbSStoreDriver enableConsistentReads() {
        simpleDb.enableConsistentRead();
        return this;
    }

    /**
     * The check and the put are separate steps, so concurrent first calls may each send
     * createDomain. If createDomain throws, the name is not recorded and the next call tries
     * again.
     */
    private void ensureTabledCreated() throws IOException {
        if (tablesCreated.get(tablename) == null) {
            simpleDb.createDomain(tablename);
            tablesCreated.put(tablename, true);
        }
    }

    public String getDbName() {
        return tablename;
    }

    public void save(Transformer t, SMappingGroup mappings, Object o) throws DaoValueException, DaoIOException, DaoVersionException {

        try {
            this.ensureTabledCreated();
            // The key's value becomes the item name rather than an attribute, which is why the
            // loop below skips the key mapping.
            SMapping keyMapping = mappings.requireKeyMapping();
            SNode id = keyMapping.getPropertyForMap(t, o);
            AwsSimpleDb.PutBuilder putter = simpleDb.newPut(tablename, id.deserialize(String.class));
            for (SMapping mapping : mappings) {
                if (mapping.isKey()) {
                    continue;
                } else if (mapping.isVersion()) {
                    // optimistic locking: an existing record is only overwritten if its stored version still matches
                    int newVersion = mapping.getProperty(o, 0) + 1;
                    // A stored version of 0 (also the default when unset) means a new record, so
                    // no condition is added. For example, current version 3 gives newVersion 4,
                    // and the put then requires the stored attribute to equal "3".
                    if (newVersion > 1) {
                        // This reads the old version, so it must run before setProperty below
                        // changes the object.
                        putter.whereEquals(mapping.getName(), mapping.getPropertyForMap(t, o).deserialize(String.class));
                    }
                    // The object's version is raised before the put is sent, so a put that fails
                    // still leaves the object holding the new number.
                    mapping.setProperty(o, newVersion);
                    mapping.setElement(t, putter, newVersion);
                } else if (mapping.isMultiValued()) {
                    SNode element = mapping.getPropertyForMap(t, o);
                    if (mapping.isSerialized()) {
                        // Each element becomes a separate value of the same attribute; serialized
                        // mappings store each element as JSON text.
                        for (SNode p : element) {
                            putter.put(mapping.getName(), p.serialize(Syntax.JSON));
                        }
                    } else {
                        for (SNode p : element) {
                            putter.put(mapping.getName(), p.deserialize(String.class));
                        }
                    }
                } else {
                    SNode property = mapping.getPropertyForMap(t, o);
                    if (mapping.isSerialized()) {
                        putter.put(mapping.getName(), property.serialize(Syntax.JSON));
                    } else {
                        putter.put(mapping.getName(), property.deserialize(String.class));
                    }
                }
            }
            // Nothing reaches SimpleDB until here: all attributes and any version condition go in
            // this single request.
            putter.execute();
        } catch (HttpCodeException ex) {
            // A 409 status is reported as a version conflict from the conditional put; every other
            // HTTP status code becomes a value error.
            if (ex.getStatusCode() == 409) {
                throw new DaoVersionException(ex);
            } else {
                throw new DaoValueException(ex);
            }
        } catch (TransformException e) {
            throw new DaoValueException(e);
        } catch (IOException e) {
            throw new DaoIOException(e);
        }
    }

    /**
     * Rebuilds a node from a name-to-values map, reading the key from ITEM_NAME. It returns null
     * when the map is null or has no key entry.
     */
    private SNodeMap fromData(SNodeBuilder builder, SMappingGroup mappings, Map<String, String[]> mapDb) throws TransformException {
        if (mapDb == null) {
            return null;
        }
        SNodeMap node = builder.newMap();
        for (SMapping mapping : mappings) {
            String[] elDb;
            if (mapping.isKey()) {
                elDb = mapDb.get(ITEM_NAME);
            } else {
                elDb = mapDb.get(mapping.getName());
            }
            // A missing non-key attribute is simply left out of the node.
            if (elDb == null) {
                if (mapping.isKey()) {
                    return null;
                } else {
                    continue;
                }
            }
            // A multi-valued mapping always becomes a list, even with one value, and each value is
            // JSON-decoded when the mapping is serialized.
            if (mapping.isMultiValued()) {
                SNodeList nodeList = node.putList(mapping.getName());
                if (mapping.isSerialized()) {
                    for (String el : elDb) {
                        SModel p = Syntax.JSON.deserialize(el);
                        nodeList.add(p);
                    }
                } else {
                    for (String el : elDb) {
                        nodeList.add(el);
                    }
                }
            } else {
                //WARNING: This bit here relies on the fact that this is not a Multi-Valued Property
                if (mapping.isSerialized()) {
                    // Only the first stored value is used, and any further values are dropped.
                    SModel p = Syntax.JSON.deserialize(elDb[0]);
                    node.put(mapping.getName(), p);
                } else {
                    node.put(mapping.getName(), elDb[0]);
                }
            }
        }
        return node;
    }

    /**
     * Produces the string form used for item names and query literals. A value of the transform's
     * source type is first converted by the mapping's transform, then the transformer turns the
     * result into a String; values of other types go straight to the String conversion.
     */
    static private String toDbValue(Transformer t, SMapping mapping, Object o) throws DaoValueException {
        try {
            Transform tx = mapping.toTransform(t);
            if (tx.getSourceType().isInstance(o)) {
                o = mapping.toTransform(t).fromSource(o);
            }
        } catch (ClassCastException e) {
            throw new DaoValueException(e);
        } catch (TransformException e) {
            throw new DaoValueException(e);
        }
        try {
            return t.transformTo(o, String.class);
        } catch (TransformException e) {
            throw new DaoValueException(e);
        }
    }

    public SNodeMap fetch(Transformer transformer, SMappingGroup mappings, Object id) throws DaoValueException, DaoIOException {
        String dbValue = toDbValue(transformer, mappings.requireKeyMapping(), id);
        try {
            Map<String, String[]> mapDb = simpleDb.getAttributes(tablename, dbValue);
            // An item with no attributes is treated the same as one that does not exist.
            if (mapDb == null || mapDb.isEmpty()) {
                return null;
            }
            // getAttributes returns only attributes, so the looked-up name is added under
            // ITEM_NAME for fromData to find the key. This changes the returned map itself.
            mapDb.put(ITEM_NAME, new String[]{dbValue});
            SNodeMap node = fromData(new SNodeBuilder(transformer), mappings, mapDb);
            return node;
        } catch (IOException ex) {
            throw new DaoIOException(ex);
        } catch (TransformException ex) {
            throw new DaoValueException(ex);
        }
    }

    public void delete(Transformer t, SMappingGroup mappings, SNodeMap node) throws DaoValueException, DaoIOException {

        // The key is read from the node and turned into its stored string form, the same
        // conversion save and fetch use for the item name.
        String id = toDbValue(t, mappings.requireKeyMapping(), node.get(mappings.requireKeyMapping()));
        try {
            simpleDb.deleteAttributes(tablename, id);
        } catch (IOException ex) {
            throw new DaoIOException(ex);
        }
    }

    public SSelectDriver newSelectDriver(Transformer transformer, SMappingGroup mappings) {
        return new SdbSSelectDriver(transformer, mappings, tablename);
    }

    public SDeleteDriver newDeleteDriver(Transformer transformer, SMappingGroup mappings) {
        return new SdbSDeleteDriver(transformer);
    }

    /**
     * save, delete and the delete driver each send their requests at once, so commit, rollback and
     * optimize have nothing to do.
     */
    public void commit() throws DaoIOException {
    }

    public void rollback() throws DaoIOException {
    }

    public void optimize() throws DaoIOException {
    }

    /**
     * Builds a WHERE expression from terms that are either ready-made condition strings or nested
     * criteria. toString joins them with the conjunction and wraps nested ones in parentheses, so
     * the top level defaults to AND.
     */
    public static class SdbSCriteria implements SCriteria {
        private static final String AND = " AND ";
        private static final String OR = " OR ";
        final private List<Object> terms = new LinkedList<Object>();
        final private Transformer transformer;
        final private boolean isInner;
        private final String conjunction;

        public SdbSCriteria(Transformer t) {
            this(t, AND, false);
        }

        public SdbSCriteria(Transformer t, String conjunction, final boolean isInner) {
            transformer = t;
            this.conjunction = conjunction;
            this.isInner = isInner;
        }

        // SimpleDB string literals escape a single quote by doubling it
        private static String quote(String value) {
            return value == null ? null : value.replace("'", "''");
        }

        // The key is stored as the item's name, not as an attribute
        protected static String attribute(SMapping mapping) {
            return mapping.isKey() ? "itemName()" : mapping.getName();
        }

        /**
         * The sub-criteria is added before it is returned, so terms added to it later still
         * appear. For example, a = 1 plus an OR sub holding b = 2 and c = 3 gives "a = '1' AND (b
         * = '2' OR c = '3')", while a sub left empty renders as "()".
         */
        public SdbSCriteria orSubCriteria() {
            final SdbSCriteria sub = new SdbSCriteria(transformer, OR, true);
            terms.add(sub);
            return sub;
        }

        public SdbSCriteria andSubCriteria() {
            final SdbSCriteria sub = new SdbSCriteria(transformer, AND, true);
            terms.add(sub);
            return sub;
        }

        public void defaultFieldTextSearch(String s) throws DaoValueException {
            throw new UnsupportedOperationException("defaultFieldTextSearch not supported by SDB");
        }

        public void whereStartsWith(SMapping field, String value) throws DaoValueException {
            // A prefix match: the value is quoted and followed by the % wildcard, so "ab" gives
            // "name LIKE 'ab%'".
            terms.add(String.format("%s LIKE '%s%%'", attribute(field), quote(value)));
        }

        public void whereEquals(SMapping mapping, Object o) throws DaoValueException {
            // A null value turns into an IS NULL test instead of a quoted literal.
            if (o == null) {
                terms.add(String.format("%s IS NULL ", mapping.getName()));
            } else {
                terms.add(String.format("%s = '%s'", attribute(mapping), quote(toDbValue(transformer, mapping, o))));
            }
        }

        public void whereNotEquals(SMapping mapping, Object o) throws DaoValueException {
            if (o == null) {
                terms.add(String.format("%s IS NOT NULL ", mapping.getName()));
            } else {
                terms.add(String.format("%s != '%s'", attribute(mapping), quote(toDbValue(transformer, mapping, o))));
            }
        }

        public void whereBetween(SMapping mapping, Object low, Object high) throws DaoValueException {
            terms.add(String.format("%s between '%s' AND '%s'", attribute(mapping), quote(toDbValue(transformer, mapping, low)), quote(toDbValue(transformer, mapping, high))));
        }

        public void whereGreaterThanOrEqual(SMapping mapping, Object value) throws DaoValueException {
            terms.add(String.format("%s >= '%s'", attribute(mapping), quote(toDbValue(transformer, mapping, value))));
        }

        public void whereLessThanOrEqual(SMapping mapping, Object value) throws DaoValueException {
            terms.add(String.format("%s <= '%s'", attribute(mapping), quote(toDbValue(transformer, mapping, value))));
        }

        /**
         * Each value becomes an equality on the same attribute, and the equalities are joined with
         * INTERSECTION. For example, values x and y give "(tags = 'x' INTERSECTION tags = 'y')",
         * and no values give "()".
         */
        public void whereHasAll(SMapping mapping, Object... values) throws DaoValueException {
            final StringBuilder sb = new StringBuilder();
            for(final Object o : values) {
                if(sb.length() > 0) {
                    sb.append(" INTERSECTION ");
                }
                sb.append(String.format("%s = '%s'", mapping.getName(), quote(toDbValue(transformer, mapping, o))));
            }
            terms.add("(" + sb.toString() + ")");
        }

        public String toString() {
            if (isInner) {
                return "(" + StringUtil.join(terms, conjunction) + ")";
            } else {
                // with no terms, a predicate every item meets keeps "WHERE" and " AND ... ORDER BY" valid
                return terms.isEmpty() ? "itemName() LIKE '%'" : StringUtil.join(terms, conjunction);
            }
        }
    }

    /**
     * This inner class relies on the enclosing driver for its SimpleDB client and for domain
     * creation.
     */
    public class SdbSSelectDriver extends SdbSCriteria implements SSelectDriver {
        final private SMappingGroup mappingGroup;
        private final String tableName;
        /**
         * Held as a set, so a field added twice is selected once and the order of selected fields
         * is not fixed.
         */
        final private Set<String> fields = new HashSet<String>();
        private String orderBy = null;
        /**
         * A value of -1 means unset: the page starts at the first result and has no size limit.
         */
        private int startAt = -1;
        private int pageSize = -1;

        public SdbSSelectDriver(Transformer transformer, SMappingGroup mappingGroup, final String tableName) {
            super(transformer);
            this.mappingGroup = mappingGroup;
            this.tableName = tableName;
        }

        public void addField(SMapping field) {
            fields.add(field.getName());
        }

        public void orderByAsc(SMapping field) {
            if (orderBy != null) {
                throw new IllegalArgumentException("OrderBy already set:" + orderBy);
            }
            // Only one ordering is allowed per driver. The added IS NOT NULL predicate on the sort
            // attribute is required by SimpleDB for ORDER BY, and it is appended after the
            // criteria.
            orderBy = String.format(" AND %s IS NOT NULL ORDER BY %s asc", attribute(field), attribute(field));
        }

        public void orderByDesc(SMapping field) {
            if (orderBy != null) {
                throw new IllegalArgumentException("OrderBy already set:" + orderBy);
            }
            orderBy = String.format(" AND %s IS NOT NULL ORDER BY %s desc", attribute(field), attribute(field));
        }

        public void setLimits(int startAt, int pageSize) {
            this.startAt = startAt;
            this.pageSize = pageSize;
        }

        /**
         * With no fields, no terms and ascending order on name, this gives "SELECT * FROM `t`
         * WHERE itemName() LIKE '%' AND name IS NOT NULL ORDER BY name asc".
         */
        public String toString() {
            final StringBuilder sb = new StringBuilder("SELECT ");
            if(fields.isEmpty()) {
                sb.append("* ");
            } else {
                sb.append(StringUtil.join(fields, ", ")).append(" ");
            }
            sb.append("FROM `").append(tableName).append('`');
            sb.append(" WHERE ").append(super.toString());
            if (orderBy != null) {
                sb.append(orderBy);
            }
            return sb.toString();
        }

        public ResultPage<SNodeMap> list(SNodeBuilder builder) throws DaoValueException, DaoIOException {
            return list(builder, toString());
        }

        public ResultPage<SNodeMap> list(SNodeBuilder builder, String sql) throws DaoValueException, DaoIOException {
            try {
                ensureTabledCreated();
                final List<Map<String, String[]>> results = simpleDb.select(sql);
                log.debug(String.format("QUERY (count=%s):%s", results.size(), sql));
                // SimpleDB has no offset, so the limits pick the page out of all matching items.
                int from = Math.min(Math.max(startAt, 0), results.size());
                // For example, with startAt 20, pageSize 10 and 25 results, from is 20 and to is
                // 25, so five nodes come back. With startAt -1, from is 0.
                int to = pageSize < 0 ? results.size() : Math.min(from + pageSize, results.size());
                List<SNodeMap> list = new ArrayList<SNodeMap>(to - from);
                for (Map<String, String[]> mapDb : results.subList(from, to)) {
                    final SNodeMap node = fromData(builder, mappingGroup, mapDb);
                    list.add(node);
                }
                // The page reports the total match count, the start actually used and the
                // requested page size, which may be -1.
                final ResultPage<SNodeMap> page = new ResultPage<SNodeMap>(results.size(), from, pageSize, list);
                return page;
            } catch (HttpCodeException ex) {
                // A 400 status is treated as a bad query, and the SQL is added to the message to
                // show what was sent.
                if (ex.getStatusCode() == 400) {
                    throw new DaoValueException(String.format("%s%n%s%n", ex.getMessage(), sql), ex);
                } else {
                    throw new DaoIOException(ex);
                }
            } catch (IOException ex) {
                throw new DaoIOException(ex);
            } catch (TransformException ex) {
                throw new DaoValueException(ex);
            }
        }

        /**
         * Counts with the same WHERE and ordering text as list; the selected fields and the limits
         * are not used.
         */
        public int count(SNodeBuilder b) throws DaoValueException, DaoIOException {
            StringBuilder sb = new StringBuilder("SELECT ");

            sb.append("COUNT(*) ");


            sb.append("FROM `").append(tableName).append('`');
            sb.append(" WHERE ").append(super.toString());
            if (orderBy != null) {
                sb.append(orderBy);
            }
            final String sql = sb.toString();
            try {
                ensureTabledCreated();
                return simpleDb.count(sql);
            } catch (IOException ex) {
                throw new DaoIOException(ex);
            }
        }
    }

    /**
     * Deletes by first selecting the item names that match the criteria, then deleting each item
     * with its own request.
     */
    public class SdbSDeleteDriver extends SdbSCriteria implements SDeleteDriver {

        public SdbSDeleteDriver(Transformer transformer) {
            super(transformer);
        }

        public String buildSelect() {
            final StringBuilder sb = new StringBuilder("SELECT ");
            sb.append(ITEM_NAME);
            sb.append(" FROM `").append(tablename).append('`');
            sb.append(" WHERE ").append(super.toString());
            return sb.toString();
        }

        public void execute() throws DaoIOException {
            final String sql = buildSelect();
            try {
                final List<Map<String, String[]>> results = simpleDb.select(sql);
                // The deletes are separate requests: if one fails, the ones before it stay deleted
                // and the rest are not attempted.
                for (Map<String, String[]> mapDb : results) {
                    String id = mapDb.get(ITEM_NAME)[0];
                    simpleDb.deleteAttributes(tablename, id);
                }
            } catch (IOException e) {
                throw new DaoIOException(sql, e);
            }
        }
    }
}
