/*
 * Supplies adaptors for any Java class the SerializationManager can turn into a String. The
 * class's transform is paired with the String adaptor required from the manager in a
 * TransformJdbcValueAdaptor, so such values are stored as text.
 */
package welmevia.shared.jdbc.adaptor;

import welmevia.shared.serialization.old.SerializationManager;
import welmevia.shared.transform.Transform;

public class SerializationManagerFactory implements JdbcValueAdaptorFactory {

    private final SerializationManager serializationManager;

    public SerializationManagerFactory(SerializationManager serializationManager) {
        this.serializationManager = serializationManager;
    }

    @Override
    public <T> JdbcValueAdaptor<T> getAdaptor(JdbcValueAdaptorManager manager, Class<T> type) {
        Transform<T, String> transform = serializationManager.getTransform(type);
        // A class without a transform gets null rather than an adaptor.
        if (transform == null) return null;
        JdbcValueAdaptor<String> secondary = manager.requireAdaptor(String.class);
        TransformJdbcValueAdaptor<T, String> transformValueAdaptor = new TransformJdbcValueAdaptor<>(transform, secondary);
        return transformValueAdaptor;
    }

    @Override
    public JdbcValueAdaptor getAdaptor(JdbcValueAdaptorManager manager, String dbTypeName, int jdbcType) {
        // Lookup by database type name and JDBC type always answers null, so this factory only
        // yields adaptors through the class lookup.
        return null;
    }
}
