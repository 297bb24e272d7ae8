package welmevia.shared.jdbc.migration;

import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.internal.JdbcConnection;
import welmevia.shared.jdbc.internal.JdbcResultColumnMetaData;
import welmevia.shared.node.SModelList;
import welmevia.shared.node.SModels;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.serialization.Syntax;
import welmevia.shared.transform.TransformException;

import java.util.HashMap;
import java.util.Map;

/**
 * Rewrites column values through lookup tables on conn that have oldValue and newValue columns.
 * Rules are keyed by lowercased column name alone, so they apply to every table.
 */
public class JdbcRemappedLookup implements RemappedLookup {

    private JdbcConnection conn;
    /**
     * Defaults to true, so a value with no mapping gets a new row instead of failing.
     */
    private boolean allowIdInserting = true;
    private final Map<String, String> directMap = new HashMap<>();
    private final Map<String, String> jsonArrayMap = new HashMap<>();
    private final Map<String, String> prefixRule = new HashMap<>();
    private final Map<String, String> alternateViews = new HashMap<>();

    public JdbcRemappedLookup(JdbcConnection conn) {
        this.conn = conn;
    }

    /**
     * Specify if we can insert IDs into lookup tables that dont have them
     *
     * @param allowed
     */
    public void setAllowIdInserting(boolean allowed) {
        this.allowIdInserting = allowed;
    }

    /**
     * Add a rule that will remap this column
     *
     * @param column
     * @param lookupTable
     */
    public void remapDirect(String column, String lookupTable) {
        directMap.put(column.toLowerCase(), lookupTable);
    }

    /**
     * Add a rule that will remap this JSON array column
     *
     * @param column
     * @param lookupTable
     */
    public void remapJsonArray(String column, String lookupTable) {
        jsonArrayMap.put(column.toLowerCase(), lookupTable);
    }

    /**
     * Specify that the table will be loaded from this mapping instead
     *
     * @param tableName
     * @param viewName
     */
    public void defineAlternateView(String tableName, String viewName) {
        alternateViews.put(tableName.toLowerCase(), viewName);
    }

    @Override
    public String lookupTableName(String tableName) {
        String view = alternateViews.get(tableName.toLowerCase());
        if (view == null) {
            return tableName;
        }
        return view;
    }

    @Override
    public Object getValue(String tableName, JdbcResultColumnMetaData column, Object input) throws JdbcException {
        // Null and blank values become null before any rule, including for tables read through an
        // alternate view.
        if (input == null || input.toString().trim().isEmpty()) {
            return null;
        }
        //there is no adjustment of table IDs because we are goin through a view
        if(alternateViews.containsKey(tableName.toLowerCase())) {
            return input;
        }
        String columnName = column.getName().toLowerCase();

        String lookupTable = directMap.get(columnName);

        // A direct rule takes precedence over a JSON array rule on the same column.
        if (lookupTable != null) {
            Object result = fetchValue(input.getClass(), lookupTable, input);
            return result;
        }
        lookupTable = jsonArrayMap.get(columnName);

        if (lookupTable != null) {
            try {
                conn.getContext().getTransformLocator();
                SModelList newList = new SModelList();
                // The value is parsed as a JSON array and each element is looked up on its own.
                // For example, "[3,7]" could become "[103,107]". On a TransformException a
                // RuntimeException is thrown.
                SNode nodeList = SNodeBuilder.wrapModel(conn.getContext().getTransformLocator(), Syntax.JSON.deserialize(input.toString()));
                for(SNode nodeValue : nodeList) {
                    Object aValue = nodeValue.getValue();
                    Object aResult = fetchValue(aValue.getClass(), lookupTable, aValue);
                    newList.add(SModels.toModel(aResult));
                }
                String value = Syntax.JSON.serialize(newList);
                return value;
            } catch (TransformException e) {
                throw new RuntimeException(String.format("JsonArrayTransformFailed %s(%s)", lookupTable, input), e);
            }
        }

        return input;
    }

    private Object fetchValue(Class dataType, String lookupTable, Object input) throws JdbcException {
        // lookupTable is concatenated into the SQL, while the value is bound as a parameter. The
        // result is read as the input's own class.
        final String selectSql = "SELECT newValue FROM " + lookupTable + " WHERE oldValue = ?";
        final String insertSql = "INSERT INTO " + lookupTable + " (oldvalue) VALUES (?)";

        Object result = conn.select(selectSql, input).readFirstAndClose(dataType);

        // Only oldvalue is inserted, so the table itself must supply newValue. The insert is
        // committed before the value is read back. If no row is found even then, a
        // RuntimeException is thrown.
        if (result == null) {
            if (allowIdInserting) {
                conn.executeChange(insertSql, input);
                conn.commit();
                result = conn.select(selectSql, input).readFirstAndClose(dataType);
            }
            if (result == null) {
                throw new RuntimeException( String.format("LookupNotFound %s(%s:%s->?)", lookupTable, input, dataType.getSimpleName()));
            }
        }
        return result;
    }
}
