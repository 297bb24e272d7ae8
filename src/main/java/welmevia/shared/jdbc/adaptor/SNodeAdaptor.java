package welmevia.shared.jdbc.adaptor;

import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.exception.JdbcValueException;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.node.SModel;
import welmevia.shared.node.SModelContainer;
import welmevia.shared.serialization.SerializerSyntax;
import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/** Stores an entire STree structure as a String in the database
 * and converts back into a STree Structure. No querying is possible on
 * inner structure unless custom functions have been added eg:
 * 'select hierarchy(tree, 'key', 'key') from dual'  
 */
public class SNodeAdaptor<JAVA>
        extends JdbcValueAdaptor<JAVA> {

    private final JdbcValueAdaptor<String> secondary;
    private final SerializerSyntax syntax;
    private final Transform<JAVA, SModel> transform;

    /** In DB STrees get stored as Strings
     * 
     * @param syntax the syntax used to write the tree as a String
     * @param transform converts the java value into a tree and back
     * @param secondary adaptor storing the String
     */
    public SNodeAdaptor(SerializerSyntax syntax, Transform<JAVA, SModel> transform, JdbcValueAdaptor<String> secondary) {
        this.syntax = syntax;
        this.transform = transform;
        this.secondary = secondary;
    }

    @Override
    public int getJdbcType() {
        // Always VARCHAR, because the tree is stored as text whatever the JAVA type is.
        return Types.VARCHAR;
    }

    @Override
    public Class<JAVA> getJavaType() {
        return transform.getSourceType();
    }


    @Override
    protected void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value)
            throws SQLException, JdbcException {
        String dbValue = null;
        try {
            SModel model = transform.fromSource((JAVA) value);
            // A null model, a NULL model and an empty container are all written as SQL NULL rather
            // than as serialized text, so once stored these three cannot be told apart.
            dbValue = model == null || model.isNull() || (model instanceof SModelContainer && ((SModelContainer) model).isEmpty()) ? null : syntax.serialize(model);
        }
        catch (ClassCastException ex) {
            // The unchecked cast to JAVA only fails inside fromSource. This message names the
            // expected source type, the actual class (or NULL) and a debug rendering of the value.
            throw new ClassCastException(String.format("Expected %s Got %s, for %s",
                    transform.getSourceType().getSimpleName(), value == null ? "NULL" : value.getClass().getSimpleName(),
                    StringUtil.toStringDebug(value)));
        }
        catch (TransformException e) {
            throw new JdbcValueException(e);
        }
        catch (Exception ex){
            throw new RuntimeException("OMG", ex);
        }

        // dbValue may be null here. The String adaptor binds whatever it is at pos.
        secondary.prepareInput(context, statement, pos, dbValue);
    }

    @Override
    protected JAVA _read(JdbcContext context, ResultSet resultSet, String name) throws SQLException, JdbcException {
        String dbValue = secondary.read(context, resultSet, name);
        return deserialize(dbValue);
    }

    @Override
    protected JAVA _read(JdbcContext context, ResultSet resultSet, int pos) throws SQLException, JdbcException {
        String dbValue = secondary.read(context, resultSet, pos);
        return deserialize(dbValue);
    }

    @Override
    protected JAVA _read(JdbcContext context, CallableStatement statement, int pos) throws SQLException, JdbcException {
        String dbValue = secondary.read(context, statement, pos);
        return deserialize(dbValue);
    }

    /**
     * Text is parsed by the syntax first and then mapped back by the transform. A transform
     * failure keeps only its message.
     */
    private JAVA deserialize(String dbValue) throws JdbcValueException {
        try {
            SModel model = syntax.deserialize(dbValue);
            return transform.toSource(model);
        }
        catch (TransformException ex) {
            throw new JdbcValueException(ex.getMessage());
        }
    }
}
