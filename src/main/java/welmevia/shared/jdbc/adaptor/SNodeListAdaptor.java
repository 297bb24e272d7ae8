package welmevia.shared.jdbc.adaptor;

import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.exception.JdbcValueException;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.node.SModel;
import welmevia.shared.node.SNode;
import welmevia.shared.node.SNodeBuilder;
import welmevia.shared.node.SNodeList;
import welmevia.shared.serialization.SerializerSyntax;
import welmevia.shared.serialization.TypeSerializer;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;

/** Stores an entire STree structure as a String in the database
 * and converts back into a STree Structure. No querying is possible on
 * inner structure unless custom functions have been added eg:
 * 'select hierarchy(tree, 'key', 'key') from dual'  
 * 
 * Transforms a Collection of JavaObjects into a STree list.
 *
 * @param <T> JAVA type of the collection
 */
public abstract class SNodeListAdaptor<T extends Collection>
        extends JdbcValueAdaptor<T> {

    private final JdbcValueAdaptor<String> secondary;
    private final TypeSerializer elementSerializer;
    private final SNodeBuilder builder;
    private final SerializerSyntax syntax;
    /**
     * Kept separately because the generic T is erased at runtime. getJavaType reports this value.
     */
    private final Class<T> type;

    /** In DB STrees get stored as Strings
     * 
     * @param elementSerializer serializes each element of the collection
     * @param syntax the syntax used to write the tree as a String
     * @param secondary adaptor storing the String
     * @param type the java type
     */
    public SNodeListAdaptor(TypeSerializer elementSerializer, SerializerSyntax syntax, JdbcValueAdaptor<String> secondary, Class<T> type) {
        this.elementSerializer = elementSerializer;
        // The builder is taken from the element serializer, so the lists that are written and read
        // are built in that serializer's node model.
        this.builder = elementSerializer.getBuilder();
        this.syntax = syntax;
        this.secondary = secondary;
        this.type = type;
    }

    /** Construct a new Instance of the List suitable for this field.
     */
    public abstract T newCollection();

    @Override
    public int getJdbcType() {
        return Types.VARCHAR;
    }

    @Override
    public Class<T> getJavaType() {
        return type;
    }

    @Override
    public Object transformValue(JdbcContext context, Object value) throws TransformException {
        // Passed through unchanged. Each element is converted separately in _prepareInput.
        return value;
    }

    @Override
    protected void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value)
            throws SQLException, JdbcException {
        // Unlike SNodeAdaptor, an empty collection is still serialized as an empty list, not as
        // NULL.
        SNodeList node = builder.newList();
        for (Object element : CollectionUtil.iterate(value)) {
            try {
                SNode elementNode = elementSerializer.serializeToNode(element);
                node.add(elementNode);
            }
            catch (TransformException e) {
                // The first element that fails aborts the whole write, and nothing is bound at
                // pos.
                throw new JdbcException(e);
            }
        }
        String dbValue = syntax.serialize(node.getModel());
        secondary.prepareInput(context, statement, pos, dbValue);
    }

    @Override
    protected T _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException, JdbcException {
        String dbValue = secondary.read(context, resultSet, name);
        return deserialize(dbValue);
    }

    @Override
    protected T _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException, JdbcException {
        String dbValue = secondary.read(context, resultSet, pos);
        return deserialize(dbValue);
    }

    @Override
    protected T _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException, JdbcException {
        String dbValue = secondary.read(context, statement, pos);
        return deserialize(dbValue);
    }

    private T deserialize(String dbValue) throws JdbcValueException {
        try {
            T list = newCollection();
            // When isEmptyTrim accepts the stored text, a new empty collection is returned, so
            // this path never yields null.
            if (StringUtil.isEmptyTrim(dbValue)) {
                return list;
            }
            SModel model = syntax.deserialize(dbValue);
            // The stored model must wrap to a list. Any other shape fails here with a
            // ClassCastException, not a JdbcValueException.
            SNodeList nodeList = (SNodeList) builder.wrap(model);
            for (SNode elementNode : nodeList) {
                Object element = elementSerializer.deserialize(elementNode);
                // Elements are added in stored order. If T is a Set, duplicate elements collapse.
                list.add(element);
            }
            return list;
        }
        catch (TransformException ex) {
            throw new JdbcValueException(ex.getMessage());
        }
    }
}
