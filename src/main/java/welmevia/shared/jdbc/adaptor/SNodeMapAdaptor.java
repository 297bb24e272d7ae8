/*
 * Stores a Map in one VARCHAR column as text. On write, each key goes through keyTransform to a
 * String and each value through elementSerializer to a node; the nodes are collected in a tree
 * map, which the syntax renders as text. On read the same steps run in reverse. All JDBC access
 * goes through the secondary String adaptor, so this class only builds, renders and parses the
 * tree.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.exception.JdbcValueException;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.node.SModel;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeMap;
import welmevia.shared.serialization.SerializerSyntax;
import welmevia.shared.serialization.TypeSerializer;
import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/* Stores a Map as a serialized STree map; an empty map is written as NULL */
public class SNodeMapAdaptor extends JdbcValueAdaptor<Map> {

    private final Transform<Object, String> keyTransform;
    private final JdbcValueAdaptor<String> secondary;
    private final TypeSerializer elementSerializer;
    /**
     * Taken from elementSerializer, so the maps built and wrapped here use the same builder as the
     * element nodes put into them.
     */
    private final SNodeBuilder builder;
    private final SerializerSyntax syntax;

    /**
     *
     * @param keyTransform used to transform the entry key into a String & back
     * @param elementSerializer provide serialization to each entry
     * @param syntax the syntax used to write the tree as a String
     * @param secondary adaptor storing the String
     */
    public SNodeMapAdaptor(Transform<Object, String> keyTransform, TypeSerializer elementSerializer,
            SerializerSyntax syntax, JdbcValueAdaptor<String> secondary) {
        this.keyTransform = keyTransform;
        this.elementSerializer = elementSerializer;
        this.builder = elementSerializer.getBuilder();
        this.syntax = syntax;
        this.secondary = secondary;
    }

    @Override
    public int getJdbcType() {
        return Types.VARCHAR;
    }

    @Override
    public Class<Map> getJavaType() {
        return Map.class;
    }

    @Override
    protected void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value)
            throws SQLException, JdbcException {
        Map map = (Map) value;
        String dbValue;
        // An empty map is written as NULL, and a NULL or blank column reads back as an empty map,
        // so an empty map round-trips to an empty result with no text stored.
        if (map.isEmpty()) dbValue = null;
        else {

            SNodeMap nodeMap = builder.newMap();
            for (Object element : map.entrySet()) {
                Map.Entry entry = (Map.Entry) element;
                try {
                    String key = keyTransform.fromSource(entry.getKey());
                    SNode elementNode = elementSerializer.serializeToNode(entry.getValue());
                    nodeMap.put(key, elementNode);
                }
                catch (TransformException ex) {
                    // A TransformException from either the key or the value ends the whole write
                    // with this message naming keyTransform and the key; the original exception is
                    // not chained.
                    throw new JdbcValueException(String.format("Error %s with (%s)", keyTransform, entry.getKey()));
                }
            }
            dbValue = syntax.serialize(nodeMap.getModel());
        }
        // dbValue is null for an empty map, so the secondary adaptor receives null in that case.
        secondary.prepareInput(context, statement, pos, dbValue);
    }

    @Override
    protected Map _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException, JdbcException {
        String dbValue = secondary.read(context, resultSet, name);
        return deserialize(dbValue);
    }

    @Override
    protected Map _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException, JdbcException {
        String dbValue = secondary.read(context, resultSet, pos);
        return deserialize(dbValue);
    }

    @Override
    protected Map _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException, JdbcException {
        String dbValue = secondary.read(context, statement, pos);
        return deserialize(dbValue);
    }

    private Map deserialize(String dbValue) throws JdbcValueException {
        try {
            // NULL, empty or whitespace-only text yields Collections.emptyMap() without parsing.
            if (StringUtil.isEmptyTrim(dbValue)) return Collections.emptyMap();
            SModel model = syntax.deserialize(dbValue);
            // The cast expects the parsed text to be map-shaped; any other model ends in
            // ClassCastException, which the catch below does not handle.
            SNodeMap nodeMap = (SNodeMap) builder.wrap(model);
            // Sized to the node count; LinkedHashMap keeps entries in the order nodeMap.entries()
            // returns them.
            Map map = new LinkedHashMap<>(nodeMap.size());
            for (SNodeMap.Entry entry : nodeMap.entries()) {
                try {
                    // Keys come back through keyTransform.toSource, so if two stored keys map to
                    // the same Java key, map.put keeps only the later value.
                    Object key = keyTransform.toSource(entry.getKey());
                    Object element = elementSerializer.deserialize(entry.getNode());
                    map.put(key, element);
                }
                catch (TransformException ex) {
                    throw new JdbcValueException(String.format("Error %s (toSource) with (%s)", keyTransform, entry.getKey()));
                }
            }
            return map;
        }
        catch (TransformException ex) {
            // Errors from parsing or wrapping the text are rethrown with only the
            // TransformException's message.
            throw new JdbcValueException(ex.getMessage());
        }
    }
}
