package welmevia.shared.jdbc.adaptor;

import welmevia.shared.collection.CollectionUtil;
import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.exception.JdbcValueException;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.node.SModel;
import welmevia.shared.node.SModelList;
import welmevia.shared.node.SModelString;
import welmevia.shared.serialization.Serializer;
import welmevia.shared.serialization.SerializerSyntax;
import welmevia.shared.transform.TransformException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/** Stores an entire STree structure as a String in the database.
 * No querying is possible on inner structure unless custom functions have been added eg:
 * 'select hierarchy(tree, 'key', 'key') from dual'  
 * 
 * Transforms a Collection of JavaObjects into a STree list. Reading values back is not supported.
 */
public class SNodeListDynaAdaptor extends JdbcValueAdaptor<List> {

    private final JdbcValueAdaptor<String> secondary;
    private final Serializer serializer;
    private final SerializerSyntax syntax;
    private final Class<List> type = List.class;
    /**
     * When true, an element the serializer rejects is stored as its toString text (or SModel.NULL)
     * instead of failing the write.
     */
    private boolean tolerateTransformErrors;

    /** In DB STrees get stored as Strings
     * 
     * @param serializer serializes each element of the collection
     * @param syntax the syntax used to write the tree as a String
     * @param secondary adaptor storing the String
     */
    public SNodeListDynaAdaptor(Serializer serializer, SerializerSyntax syntax, JdbcValueAdaptor<String> secondary) {
        // Defaults to strict mode, where any element that cannot be serialized aborts the write.
        this(serializer, syntax, secondary, false);
    }

    /**
     * 
     * @param serializer serializes each element of the collection
     * @param syntax the syntax used to write the tree as a String
     * @param secondary adaptor storing the String
     * @param tolerateTransformErrors  if a value is not transformable - add it as a SModelString
     */
    public SNodeListDynaAdaptor(Serializer serializer, SerializerSyntax syntax, JdbcValueAdaptor<String> secondary, boolean tolerateTransformErrors) {
        this.serializer = serializer;
        this.syntax = syntax;
        this.secondary = secondary;
        this.tolerateTransformErrors = tolerateTransformErrors;
    }

    @Override
    public int getJdbcType() {
        return Types.VARCHAR;
    }

    @Override
    public Class<List> getJavaType() {
        return type;
    }

    @Override
    public Object transformValue(JdbcContext context, Object value) throws TransformException {
        // Passed through unchanged. Each element is converted in _prepareInput.
        return value;
    }

    @Override
    protected void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value)
            throws SQLException, JdbcException {
        // Built directly as an SModelList, with no builder. An empty input still writes an empty
        // list rather than NULL.
        SModelList modelList = new SModelList();
        for (Object element : CollectionUtil.iterate(value)) {
            try {
                // Every element goes to the same serializer, whatever its runtime class.
                SModel model = serializer.serialize(element);
                modelList.add(model);
            }
            catch (TransformException e) {
                if (tolerateTransformErrors) {
                    SModel model;
                    // A null element becomes SModel.NULL, because calling toString on it would
                    // throw.
                    if (element == null) model = SModel.NULL;
                    else model = new SModelString(element.toString());
                    // The fallback text is not marked in any way, so the stored list mixes
                    // serialized elements with plain strings.
                    modelList.add(model);
                }
                else {
                    throw new JdbcException(e);
                }
            }
        }
        String dbValue = syntax.serialize(modelList);
        secondary.prepareInput(context, statement, pos, dbValue);
    }

    @Override
    protected List _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException, JdbcException {
        // The column is still read before deserialize throws, so SQL errors surface before the
        // unsupported-read error.
        String dbValue = secondary.read(context, resultSet, name);
        return deserialize(dbValue);
    }

    @Override
    protected List _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException, JdbcException {
        String dbValue = secondary.read(context, resultSet, pos);
        return deserialize(dbValue);
    }

    @Override
    protected List _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException, JdbcException {
        String dbValue = secondary.read(context, statement, pos);
        return deserialize(dbValue);
    }

    /**
     * Every read path ends here and always fails.
     */
    private List deserialize(String dbValue) throws JdbcValueException {
        throw new JdbcValueException("Adaptor does not support reading Values");
    }
}
