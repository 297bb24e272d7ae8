/*
 * Builds adaptors that store any Java class the Serializer can handle as JSON text. The
 * serializer's JSON transform for the class is wrapped around the String adaptor obtained from the
 * manager.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.serialization.Serializer;
import welmevia.shared.serialization.SerializerSyntax;
import welmevia.shared.serialization.Syntax;
import welmevia.shared.transform.Transform;

public class SerializerJdbcValueAdaptorFactory implements JdbcValueAdaptorFactory {

    /**
     * Fixed to JSON, so every adaptor from this factory writes and parses JSON.
     */
    private final SerializerSyntax syntax = Syntax.JSON;
    private final Serializer serializer;

    public SerializerJdbcValueAdaptorFactory(Serializer serializer) {
        this.serializer = serializer;
    }

    @Override
    public <T> JdbcValueAdaptor<T> getAdaptor(JdbcValueAdaptorManager manager, Class<T> type) {
        Transform<T, String> transform = serializer.getTransform(syntax, type);
        if (transform == null) return null;
        JdbcValueAdaptor<String> secondary = manager.requireAdaptor(String.class);
        TransformJdbcValueAdaptor<T, String> transformValueAdaptor = new TransformJdbcValueAdaptor<>(transform, secondary);
        return transformValueAdaptor;
    }

    @Override
    public JdbcValueAdaptor getAdaptor(JdbcValueAdaptorManager manager, String dbTypeName, int jdbcType) {
        // Never matches by database type, so only the class lookup produces adaptors.
        return null;
    }
}
