/*
 * Stores a Map in one column as serialized SNode text, reading and writing that text through a
 * secondary String adaptor. Reads only wrap the raw string in a LazyMapRef; the text is parsed
 * into a LinkedHashMap when the ref is loaded, with keys converted by keyTransform and values by
 * elementSerializer. Writes serialize a loaded or plain Ref's map, or pass an unloaded
 * LazyMapRef's original text back unchanged, so untouched maps are never parsed.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.collection.LoadRef;
import welmevia.shared.collection.Ref;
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

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Adaptor for Map Objects stored as serialized SNodes in a column.
 * The Map is deserialized lazily when the Ref is loaded.
 */
public class LazySNodeMapAdaptor extends JdbcValueAdaptor<Ref> implements Serializable {
    private final static Logger log = Logger.getLogger(LazySNodeMapAdaptor.class);

    /**
     * Converts map keys to and from the String keys of the SNodeMap.
     */
    private final Transform<Object, String> keyTransform;
    /**
     * Does the actual column binding and reading of the serialized text, with its own null
     * handling and error wrapping.
     */
    private final JdbcValueAdaptor<String> secondary;
    private final TypeSerializer elementSerializer;
    private final SNodeBuilder builder;
    private final SerializerSyntax syntax;

    public LazySNodeMapAdaptor(Transform<Object, String> keyTransform, TypeSerializer elementSerializer, SerializerSyntax syntax, JdbcValueAdaptor<String> secondary) {
        this.keyTransform = keyTransform;
        this.elementSerializer = elementSerializer;
        // The builder comes from the element serializer, so new maps and wrapped models use the
        // same node type as the element nodes.
        this.builder = elementSerializer.getBuilder();
        this.syntax = syntax;
        this.secondary = secondary;
    }

    @Override
    public int getJdbcType() {
        return Types.VARCHAR;
    }

    @Override
    public Class<Ref> getJavaType() {
        return Ref.class;
    }


    @SuppressWarnings({"unchecked"})
    @Override
    protected void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value) throws SQLException, JdbcException {
        //an unloaded LazyMapRef still holds its serialized value and is written back as is
        String dbValue;
        if (value instanceof LazyMapRef) {
            LazyMapRef ref = (LazyMapRef) value;
            if (ref.isLoaded())
                dbValue = serialize(ref.get());
            else
                dbValue = ref.value;
        }
        else {
            // Any other Ref is expected to hold a Map; other contents fail with
            // ClassCastException, which prepareInput reports as a wrong type.
            Ref ref = (Ref) value;
            dbValue = serialize((Map) ref.get());
        }
        // An empty or null map serializes to null here, so the column gets SQL NULL instead of an
        // empty serialized map.
        secondary.prepareInput(context, statement, pos, dbValue);
    }


    @Override
    protected Ref _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException, JdbcException {
        // The raw text is only captured here; parse errors surface later, when the ref is loaded.
        String dbValue = secondary.read(context, resultSet, name);
        return new LazyMapRef(dbValue);
    }

    @Override
    protected Ref _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException, JdbcException {
        String dbValue = secondary.read(context, resultSet, pos);
        return new LazyMapRef(dbValue);
    }

    @Override
    protected Ref _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException, JdbcException {
        String dbValue = secondary.read(context, statement, pos);
        return new LazyMapRef(dbValue);
    }


    private Map deserialize(String dbValue) {
        try {
            // A blank or missing column value loads as an empty TreeMap, which is how a map
            // written as NULL reads back.
            if (StringUtil.isEmptyTrim(dbValue))
                return new TreeMap();
            SModel model = syntax.deserialize(dbValue);
            // If the stored model is not a map node, this cast throws ClassCastException, which
            // escapes load unwrapped.
            SNodeMap nodeMap = (SNodeMap) builder.wrap(model);
            // LinkedHashMap keeps entries in the order the node map yields them, and it is sized
            // to the entry count.
            Map map = new LinkedHashMap<Object, Object>(nodeMap.size());

            for (SNodeMap.Entry entry : nodeMap.entries()) {
                try {
                    Object key = keyTransform.toSource(entry.getKey());
                    Object element = elementSerializer.deserialize(entry.getNode());
                    map.put(key, element);
                }
                catch (TransformException ex) {
                    log.warn(String.format("Error %s (toSource) with (%s)",
                            keyTransform, entry.getKey()), ex);
                    // The exception is logged here with the failing key and then rethrown, so the
                    // outer catch also logs the whole value before the load fails.
                    throw ex;
                }
            }
            return map;
        }
        catch (TransformException ex) {
            // If the value or any entry cannot be parsed, the load logs a warning and fails.
            log.warn(String.format("Error deserializing %s",
                    dbValue), ex);
            // The failure is unchecked because load declares no checked exceptions.
            throw new IllegalStateException("Error deserializing map", ex);
        }
    }

    @SuppressWarnings({"unchecked"})
    private String serialize(Map map) throws JdbcValueException {
        // A null map and an empty map are both stored as NULL; they are told apart only by what
        // the read side builds, which is an empty TreeMap.
        if (map == null || map.isEmpty())
            return null;
        SNodeMap nodeMap = builder.newMap();
        for (Object element : map.entrySet()) {
            Map.Entry entry = (Map.Entry) element;
            try {
                String key = keyTransform.fromSource(entry.getKey());
                SNode elementNode = elementSerializer.serializeToNode(entry.getValue());
                nodeMap.put(key, elementNode);
            }
            catch (TransformException ex) {
                // As with reading, one bad key fails the whole write.
                throw new JdbcValueException(String.format("Error %s with (%s)",
                        keyTransform, entry.getKey()));
            }
        }
        return syntax.serialize(nodeMap.getModel());
    }


    /**
     * The class is non-static so that load can use the enclosing adaptor's keyTransform,
     * serializer and syntax.
     */
    public class LazyMapRef extends LoadRef<Map> {
        /**
         * The untouched column text, which is written back as is while the ref is unloaded.
         */
        private String value;

        public LazyMapRef(String value) {
            this.value = value;
        }

        @Override
        public Map load() {
            return deserialize(value);
        }
    }
}
