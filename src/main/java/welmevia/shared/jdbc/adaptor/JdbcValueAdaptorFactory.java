/*
 * Defines how a type or column is resolved to a JdbcValueAdaptor: one lookup by Java class and one
 * by database type name plus JDBC type code, with null returned when the factory has no adaptor.
 */
package welmevia.shared.jdbc.adaptor;

public interface JdbcValueAdaptorFactory {
    /**
     * Shared factory that never supplies an adaptor; JdbcValueAdaptorManager treats a null result
     * as a miss and moves on to its next factory.
     */
    public static JdbcValueAdaptorFactory NULL = new JdbcValueAdaptorFactory() {
        @Override
        public <T> JdbcValueAdaptor<T> getAdaptor(JdbcValueAdaptorManager manager, Class<T> type) {
            return null;
        }

        @Override
        public JdbcValueAdaptor getAdaptor(JdbcValueAdaptorManager manager, String dbTypeName, int jdbcType) {
            return null;
        }
    };

    <T> JdbcValueAdaptor<T> getAdaptor(JdbcValueAdaptorManager manager, Class<T> type);

    /**
     * dbTypeName may be null, as when JdbcValueAdaptorManager.getAdaptor(int) resolves by JDBC
     * code only.
     */
    JdbcValueAdaptor getAdaptor(JdbcValueAdaptorManager manager, String dbTypeName, int jdbcType);
}
