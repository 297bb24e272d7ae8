/*
 * Handles a Java type by converting it with a Transform into a type another adaptor already
 * handles, then letting that secondary adaptor make the JDBC call; reads run the same pair in
 * reverse. The JDBC type comes from the secondary and the Java type from the transform's source
 * type. Literals are rendered by transforming first and then asking the secondary.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.jdbc.exception.JdbcException;
import welmevia.shared.jdbc.exception.JdbcValueException;
import welmevia.shared.jdbc.internal.JdbcContext;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.transform.ShortingTransform;
import welmevia.shared.transform.Transform;
import welmevia.shared.transform.TransformException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TransformJdbcValueAdaptor<JAVA, DB>
        extends JdbcValueAdaptor<JAVA> {

    private final JdbcValueAdaptor<DB> secondary;
    private final Transform<JAVA, DB> transform;

    public TransformJdbcValueAdaptor(JdbcValueAdaptorManager manager, Transform<JAVA, DB> transform) {
        // The secondary is required from the manager by the transform's result type, so an adaptor
        // for that type must be available there.
        this(transform, manager.requireAdaptor(transform.getResultType()));
    }

    public TransformJdbcValueAdaptor(Transform<JAVA, DB> transform, JdbcValueAdaptor<DB> secondary) {
        this.secondary = secondary;
        // The given transform is always wrapped in a ShortingTransform, and every conversion in
        // this class goes through the wrapper.
        this.transform = new ShortingTransform<JAVA, DB>(transform);
    }

    @Override
    protected void _prepareInput(JdbcContext context, PreparedStatement statement, int pos, Object value)
    throws SQLException, JdbcException {
        try {
            DB serialized;
            try {
                serialized = transform.fromSource((JAVA) value);
            }
            catch (ClassCastException ex) {
                // Rethrown with the expected and actual class names and the transform, keeping the
                // original exception as cause.
                ClassCastException ex2 = new ClassCastException(String.format("expected (%s) got (%s) using %s",
                        transform.getSourceType().getSimpleName(), ReflectUtil.toClassName(value), transform));
                ex2.initCause(ex);
                throw ex2;
            }
            secondary.prepareInput(context, statement, pos, serialized);
        }
        catch (TransformException ex) {
            // Any TransformException raised inside the try becomes a JdbcValueException whose
            // message includes the value.
            throw new JdbcValueException("Error transforming: " + value, ex);
        }
    }

    @Override
    protected JAVA _read(JdbcContext context, ResultSet resultSet, String name) 
            throws SQLException, JdbcException {
        DB value = secondary.read(context, resultSet, name);
        // wasNull is asked right after the secondary's read, so it reports on the column just
        // read; the id only labels error messages, for example "ResultSet:price" or "Callable#2".
        return toSource(value, "ResultSet:" + name, resultSet.wasNull());
    }

    @Override
    protected JAVA _read(JdbcContext context, ResultSet resultSet, int pos) 
            throws SQLException, JdbcException {
        DB value = secondary.read(context, resultSet, pos);
        return toSource(value, "ResultSet#"+pos, resultSet.wasNull());
    }

    @Override
    protected JAVA _read(JdbcContext context, CallableStatement statement, int pos) 
            throws SQLException, JdbcException {
        DB value = secondary.read(context, statement, pos);
        return toSource(value, "Callable#"+pos, statement.wasNull());
    }
    
    private JAVA toSource(DB value, Object id, boolean wasNull)throws JdbcValueException{
        try {
            // When the driver reported SQL NULL, the transform receives null whatever the
            // secondary returned.
            return transform.toSource(wasNull ? null : value);
        }
        catch (TransformException ex) {
            // Produces, for example, ResultSet#3 value:"abc" failed to transform: followed by the
            // cause's message, with the cause chained.
            throw new JdbcValueException(String.format("%s value:\"%s\" failed to transform: %s",id, value, ex.getMessage()), ex);
        }
    }

    @Override
    public int getJdbcType() {
        return secondary.getJdbcType();
    }

    @Override
    public Class<JAVA> getJavaType() {
        return transform.getSourceType();
    }

    @Override
    protected String _toLiteral(Object value) {
        try {
            DB dbValue = transform.fromSource((JAVA) value);
            return secondary._toLiteral(dbValue);
        }
        catch (TransformException ex) {
            // A TransformException from rendering a literal is rethrown unchecked, wrapped in a
            // RuntimeException.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String toString() {
        // Renders as the transform, then "->", then the secondary adaptor.
        return transform.toString() + "->" + secondary;
    }
}
